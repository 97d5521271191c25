/*
 * Keeps resources in insertion order and also indexes each one by tag, path, name and checksum for
 * direct lookup. Each byte-array field is turned into a String key with the platform default
 * charset. A null field leaves the resource out of that one map. A later resource with the same
 * key replaces the earlier one in that map, while the ordered list keeps both.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class FileRegistry {

    private Vector<Resource> resources;
    private Map<String, Resource> byTag;
    private Map<String, Resource> byPath;
    private Map<String, Resource> byName;
    private Map<String, Resource> byChecksum;

    public FileRegistry() {
	resources = null;
	byTag = null;
	byPath = null;
	byName = null;
	byChecksum = null;

	resources = new Vector<Resource>();
	byTag = new HashMap<String, Resource>();
	byPath = new HashMap<String, Resource>();
	byName = new HashMap<String, Resource>();
	byChecksum = new HashMap<String, Resource>();
    }

    /**
     * Adds the resource to every lookup map whose field is non-null; callers run this before
     * placing it in the list.
     */
    private void index(Resource resource) {

	byte[] tag;
	byte[] path;
	byte[] name;
	byte[] checksum;

	tag = resource.getTag();
	if (tag != null)
	    byTag.put(new String(tag), resource);

	path = resource.getPath();
	if (path != null) {

	    String key = new String(path);

	    byPath.put(key, resource);
	}

	name = resource.getName();
	if (name != null) {

	    String key = new String(name);

	    byName.put(key, resource);
	}

	checksum = resource.getChecksum();
	if (checksum != null) {

	    String key = new String(checksum);

	    byChecksum.put(key, resource);
	}
    }

    public Resource get(int index) {
	return resources.get(index);
    }

    public Resource getByTag(String tag) {
	return byTag.get(tag);
    }

    public void clear() {
	resources.clear();
	byTag.clear();
	byPath.clear();
	byName.clear();
	byChecksum.clear();
    }

    /**
     * Lookup maps hold no positions, so inserting mid-list leaves them unchanged and keeps them
     * valid.
     */
    public void insert(int index, Resource resource) {
	if (resource == null)
	    throw new NullPointerException();

	index(resource);

	resources.add(index, resource);
    }

    public boolean add(Resource resource) {
	if (resource == null)
	    throw new NullPointerException();

	index(resource);

	return resources.add(resource);
    }

    public int size() {
	return resources.size();
    }

    public Resource getByPath(String path) {
	return byPath.get(path);
    }

    // Falls back to the name without a ".gif" extension.
    public Resource getByName(String name) {
	Resource resource;

	resource = byName.get(name);
	// The length check keeps a bare ".gif" from becoming an empty key; for example, "smile.GIF"
	// falls back to "smile".
	if (resource == null && name != null && name.length() > 4) {

	    if (name.endsWith(".gif") || name.endsWith(".GIF"))
		resource = byName.get(name.substring(0, name.length() - 4));
	}

	return resource;
    }

    public Resource getByChecksum(String checksum) {
	return byChecksum.get(checksum);
    }
}
