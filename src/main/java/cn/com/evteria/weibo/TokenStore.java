/*
 * Keeps string key/value pairs in a map that is filled from a file named token in the app's files
 * directory when the single instance is built, and written back only on flush. The file holds a
 * header, a version byte, a two-byte entry count and length-prefixed keys and values, and the
 * whole byte stream is XORed with a repeating key in both save and load. Loading stops quietly on
 * a missing file, a short or wrong header, or a read error.
 */
package cn.com.evteria.weibo;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 存所有的Token
 */
public class TokenStore {

	private Context context;
	/**
	 * Holds every entry between load and save; putString and remove change only this map.
	 */
	private ConcurrentHashMap<String, String> cache;
	private static TokenStore instance;
	private static int formatVersion = 1;
	  /**
	   * Header that save writes first; load ignores the whole file when its decoded first bytes
	   * differ from these.
	   */
	  private static byte[] magic = { 87, 69, 73, 66, 79 };

	private TokenStore(final Context context) {
		cache = new ConcurrentHashMap<String, String>(32);
		this.context = context;
		load();
	}
	
	
	public static synchronized TokenStore getInstance(Context context) {
		// Synchronized so only one store is created. The first Context wins, and construction reads the file synchronously.
		if(instance == null)
			instance = new TokenStore(context);
		return instance;
	}
	
	private synchronized String readString(DataInputStream src) throws IOException {
		// The byte count is the signed two-byte prefix that writeString puts before each string.
		byte[] data = new byte[src.readShort()];
	    src.read(data);
	    return new String(data);
	}
	
	private synchronized void writeString(DataOutputStream dst,String str) throws IOException{
		// Encoded with the platform default charset, as readString decodes it; the length must fit
		// in a short.
		final byte[] data = str.getBytes();
	    dst.writeShort(data.length);
	    dst.write(data);
	}
	
	/**
	 * Repeats secret end to end, so 25 bytes with a 20-byte secret use secret bytes 0 to 19 and
	 * then 0 to 4; XOR undoes itself, so save and load share this call.
	 */
	private static byte[] xorBytes(byte[] data, byte[] secret) {
	    byte[] result = new byte[data.length];
	    for (int i = 0,step=secret.length; i < data.length; i+= step) {
	        for (int j=0;j<step && (i+j)<data.length;j++) {
	            result[i+j] = (byte) (data[i+j] ^ secret[j]);
	        }
	    }
	    return result;
	}
	
	
	private void load() {
		// Cleared first so the map holds only what this file yields.
		cache.clear();

		File tokenCache = new File(context.getFilesDir().getAbsoluteFile() + "/token");
		if (!tokenCache.exists()) {
			return;
		}

		final byte[] data = new byte[(int)tokenCache.length()];
	    try {
	        final FileInputStream fis = new FileInputStream(tokenCache);
	        fis.read(data);
	        fis.close();
	    }
	    catch (Exception ex) {
	        return;
	    }
	    
	    final byte[] decr = xorBytes(data, "_&^%&*2011122#$%)%^@".getBytes());
	    
	    // 文件头不对则忽略
	    if (decr.length < magic.length) {
	      return;
	    }
	    boolean badMagic = false;
	    for (int i = 0, step = magic.length; i < step; i++) {
	      if (decr[i] != magic[i]) {
	        badMagic = true;
	        break;
	      }
	    }
	    if (badMagic) {
	      return;
	    }
	    
	    final DataInputStream src = new DataInputStream(new ByteArrayInputStream(decr));
	    try {
	    	// The header was already checked on decr, so the stream skips it and reads the version
	    	// byte next.
	    	src.skip(magic.length);
	    	
	    	final byte version = src.readByte();
	        if (version == formatVersion) {}
	        
	        int itemsSize = src.readShort();
	        for (int i=0;i<itemsSize;i++) {
	          String key = readString(src);
	          String value = readString(src);
	          if (key != null & value != null) {
	            cache.put(key, value);
	          }
	        }
	    }
	    catch (Exception ex) {
	    	// Entries read before the error stay in the cache.
	    	ex.printStackTrace();
	    } finally {
	    	try {
	    		src.close();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	}

	private synchronized void save() {
		final File tokenCache = new File(context.getFilesDir().getAbsoluteFile() + "/token");
	    FileOutputStream fos = null;
	    final ByteArrayOutputStream buf = new ByteArrayOutputStream(2048);
	    final DataOutputStream dst = new DataOutputStream(buf);
	    try {
	    	dst.write(magic);
	    	dst.writeByte(formatVersion);
	    	
	    	dst.writeShort(cache.size());
	      
	    	for (Map.Entry<String, String> entry : cache.entrySet()) {
	        writeString(dst, entry.getKey());
	        writeString(dst, entry.getValue());
	      }
	    	
	      // The whole buffer, header included, is XORed before it reaches the file.
	      final byte[] data = xorBytes(buf.toByteArray(),"_&^%&*2011122#$%)%^@".getBytes());
	      
	      // Append is false, so each save replaces the file.
	      fos = new FileOutputStream(tokenCache, false/* append */);
	      fos.write(data);
	      fos.flush();
	      buf.close();
	    } catch(Exception e) 
	    {
	    	e.printStackTrace();
	    } 
	    finally {
	      try {
	        dst.close();
	      }
	      catch (Exception e) {
	    	  e.printStackTrace();
	      }
	      try {
	        fos.close();
	      }
	      catch (Exception e) {
	    	  e.printStackTrace();
	      }
	    }
	}

	/**
	 * Parses the stored text as a long and, failing that, as a double truncated toward zero, so
	 * "3.9" yields 3; an absent key or text neither parse accepts returns defaultValue.
	 */
	public synchronized long getLong(final String key, long defaultValue) {
		final String value = cache.get(key);
	    if (value != null) {
	      try {
	        defaultValue = Long.parseLong(value);
	      }
	      catch (Exception e) {
	        try {
	          defaultValue = (long) Double.parseDouble(value);
	        }
	        catch (Exception e1) {}
	      }
	    }
	    return defaultValue;
	}
	
	/**
	 * Not written to disk until flush; ConcurrentHashMap rejects a null key or value with a
	 * NullPointerException.
	 */
	public synchronized void putString(final String key, final String value) {
	    cache.put(key, value);
	  }

	public synchronized void remove(final String key) {
		cache.remove(key);
	}

	public synchronized void flush() {
		save();
	}

	public synchronized String getString(final String key) {
		return cache.get(key);
	}
}
