/*
 * Serves GIF bytes packed in a "dat" file in the app's files directory, located through an "idx"
 * file that the constructor reads once. The index gives each entry a name, an offset and a length.
 * getBytes first looks for a copy in files/cache/<name>; on a miss it reads the slice from "dat",
 * writes it to that cache path and returns it. Failures are logged, not thrown, so callers get
 * null.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;

public class GifCache {

	private Context mContext;
	/**
	 * Created on the first getInstance call; any later context argument is ignored.
	 */
	private static GifCache mInstance;
	private String[] mNames;
	private ArrayList<CacheEntry> mEntries = new ArrayList<CacheEntry>(300);
	
	private GifCache(Context context) {
		mContext = context;
		loadIndex();
	}
	
	public static GifCache getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new GifCache(context);
		}
		return mInstance;
	}
	
	// Reads a string prefixed by a one-byte length.
	private String readString(DataInputStream dis) throws IOException {
		int sz = dis.readByte();
		byte[] buf = new byte[sz];
		dis.read(buf);
		
		return new String(buf);
	}
	
	/**
	 * Creates the cache directory when it is absent; a failed write is only logged, so getBytes
	 * still returns the bytes read.
	 */
	private void saveBytes(byte[] bytes, File f) {

		try {
			
			File cache_dir = new File(mContext.getFilesDir(), "cache");
			
			if(!cache_dir.exists()) {
				
				cache_dir.mkdir();
			}
			
			RandomAccessFile rf = new RandomAccessFile(f, "rw");
			
			try {
				rf.write(bytes);
			} finally {
				rf.close();
			}
		
		} catch (Exception ex) {
			
			Log.d("FaceManager", "save_byte_file");			
		}
	}
	
	/**
	 * Returns null if the file cannot be opened or read.
	 */
	private byte[] loadBytes(File f) {
		try {
			RandomAccessFile rf = new RandomAccessFile(f, "r");
			byte[] bytes = new byte[(int) rf.length()];
			rf.read(bytes);
			rf.close();
			return bytes;
		} catch (FileNotFoundException e) {
			Log.d("FaceManager", "load_file_2_byte");			
		} catch (IOException e) {
			Log.d("FaceManager", "load_file_2_byte");
		}
		return null;
	}
	
	/**
	 * Linear scan that returns the first entry with a matching name, or null.
	 */
	private CacheEntry findEntry(String name) {
		for(int x = 0; x < mEntries.size(); ++x) {
			if(mEntries.get(x).name.equals(name)) {
				return mEntries.get(x);
			}
		}
		return null;
	}
	
	// The index file holds an entry count, then for each entry its name,
	// its offset and its length inside the "dat" file.
	private boolean loadIndex() {
		try {
			ArrayList<String> contents = new ArrayList<String>(300);
			
			// Clears earlier entries so that reloading does not duplicate them.
			mEntries.clear();
			File idx = new File(mContext.getFilesDir(), "idx");
			InputStream stream = new FileInputStream(idx);
			try {
				DataInputStream dis = new DataInputStream(stream);
				short numEntries = dis.readShort();
				mNames = new String[numEntries];
				for(int x = 0; x < numEntries; ++x) {
					CacheEntry entry = new CacheEntry();
					entry.name = readString(dis);
					entry.offset = dis.readInt();
					entry.length = dis.readInt();
					mEntries.add(entry);	
					contents.add(entry.name);
				}
			} finally {
				stream.close();
			}
			
			// getNames returns the names in the order ReverseStringOrder gives, not in index-file
			// order.
			Collections.sort(contents, new ReverseStringOrder(this));
			
			this.mNames = contents.toArray(new String[0]);
			contents.clear();
			
			return true;
		} catch (Exception ex) {
			Log.d("FaceManager", "load_index", ex);
		}
		
		return false;
	}
	
	// Returns the cached copy if present, otherwise extracts the entry from
	// the "dat" file and caches it.
	public byte[] getBytes(String name) {
		byte[] result = null;
		
		// A null or empty name returns null without touching the disk.
		if(name != null && name.length() != 0) {

			File cache_dir = new File(mContext.getFilesDir().getAbsolutePath() + "/cache/" + name);
			
			if(cache_dir.exists()) {
				result = loadBytes(cache_dir);
			} else {
				
				CacheEntry entry = findEntry(name);
				if(entry != null) {
					try {

						RandomAccessFile rf = new RandomAccessFile(new File(mContext.getFilesDir(), "dat"), "r");
						rf.seek(entry.offset);
						byte[] bytes = new byte[entry.length];
						rf.read(bytes);
						rf.close();
						
						saveBytes(bytes, cache_dir);
						result = bytes;
					
					} catch (Exception ex) {
						Log.d("FaceManager", "load_gif_name");
					}
				}
			}
		}
		return result;
	}
	
	public String[] getNames() { return mNames; }
}
