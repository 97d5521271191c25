/*
 * NodeList that reads either a fixed list of nodes or the children of a root node, which are all
 * descendants when deep is set, filtered by node name. A null name matches any node. In the
 * filtered mode every getLength and item call walks the tree again, so the results follow the
 * current tree.
 */
package unnamed;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilteredNodeList implements NodeList {
    private Node root;
    private boolean deep;
    private String nodeName;
    private ArrayList<Node> nodes;
    private ArrayList<Node> matches;

    public FilteredNodeList(ArrayList<Node> nodes) {
        this.nodes = nodes;
    }

    public FilteredNodeList(Node root, String nodeName, boolean deep) {
        this.root = root;
        this.nodeName = nodeName;
        this.deep = deep;
    }

    private void collect(Node start) {
        // The root itself is never a match. Reaching it replaces the match list, so each walk
        // starts from an empty list.
        if (start == root) {
            matches = new ArrayList<Node>();
        } else if (nodeName == null || start.getNodeName().equals(nodeName)) {
            matches.add(start);
        }
        // Deep mode recurses, and the recursive call both tests the child and descends into it.
        // Shallow mode tests direct children only.
        for (Node child = start.getFirstChild(); child != null; child = child
                .getNextSibling()) {
            if (deep) {
                collect(child);
            } else {
                if (nodeName == null || child.getNodeName().equals(nodeName)) {
                    matches.add(child);
                }
            }
        }
    }

    @Override
    public int getLength() {
        if (nodes == null) {
            collect(root);
            return matches.size();
        } else {
            return nodes.size();
        }
    }

    @Override
    public Node item(int index) {
        Node node = null;
        if (nodes == null) {
            collect(root);
            // An index out of range yields null instead of throwing.
            try {
                node = matches.get(index);
            } catch (IndexOutOfBoundsException ex) {
            }
        } else {
            try {
                node = nodes.get(index);
            } catch (IndexOutOfBoundsException ex) {
            }
        }
        return node;
    }
}
