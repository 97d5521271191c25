/*
 * Process-wide string settings store: one shared instance holds entries in memory and persists
 * them to a single encoded file in the app's files directory. The constructor loads that file, and
 * getters convert the stored strings on each call, checking override entries before the cache.
 * putString, remove and removeEntry change memory only until save rewrites the whole file, while
 * clear saves immediately.
 */
package com.evteria.walisms.ui;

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

import unnamed.NumberNormalizer;

public class PreferenceStore {
	private ConcurrentHashMap<String, String> cache;
	private Context context;
	private ConcurrentHashMap<String, String> overrideMap;
	private static volatile PreferenceStore instance;
	private static byte[] magic = { 83, 77, 83 };
	private static int version = 1;

	private PreferenceStore(Context context) {
		cache = new ConcurrentHashMap<String, String>(256);
		this.context = context;
		loadFromFile();
	}

	/**
	 * Only the context from the first call is kept; later callers get the same instance whatever
	 * context they pass.
	 */
	public static PreferenceStore getInstance(Context context) {
		if (instance == null)
			synchronized (PreferenceStore.class) {
				if (instance == null)
					instance = new PreferenceStore(context);
			}
		return instance;
	}

	/**
	 * Reads what writeString wrote: a signed short byte count, then that many bytes decoded with
	 * the platform default charset. A negative count throws, and loadFromFile catches it while
	 * keeping the entries already read.
	 */
	private synchronized String readString(DataInputStream stream)
			throws IOException {
		short size = stream.readShort();
		byte[] buffer = new byte[size];
		stream.read(buffer);
		return new String(buffer);
	}

	private synchronized void writeString(DataOutputStream stream, String str)
			throws IOException {
		byte[] strbit = str.getBytes();
		stream.writeShort(strbit.length);
		stream.write(strbit);
	}

	/**
	 * Returns false when there is no override map, which tells putString to store into the cache
	 * instead.
	 */
	private boolean putOverride(String paramString1, String paramString2) {
		boolean b;
		if (overrideMap == null) {
			b = false;
		} else {
			overrideMap.put(paramString1, paramString2);
			b = true;
		}
		return b;
	}

	private String getOverride(String key) {
		String value = null;
		if (overrideMap != null)
			value = overrideMap.get(key);
		return value;
	}

	// File layout: magic, version byte, entry count, then length-prefixed
	// key/value pairs; the whole buffer is XOR-encoded before writing.
	private synchronized void writeToFile() {
		File file = new File(context.getFilesDir().getAbsoluteFile()
				+ "/smsconf");
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(2048);
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		FileOutputStream fileStream = null;
		try {
			dataStream.write(magic);
			dataStream.writeByte(version);
			dataStream.writeShort(cache.size());
			for (Map.Entry<String, String> entry : cache.entrySet()) {
				String key = entry.getKey();
				writeString(dataStream, key);
				String val = entry.getValue();
				writeString(dataStream, val);
			}
			// loadFromFile passes the file bytes through the same xorBytes call and key before
			// checking magic. A change to the key here must also be made there, or saved files
			// stop loading.
			byte[] key = NumberNormalizer.xorBytes(
					byteStream.toByteArray(), "CONFIG_FILE_KEY_PLACEHOLDER".getBytes());
			fileStream = new FileOutputStream(file, false);
			fileStream.write(key);
			fileStream.flush();
			byteStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dataStream.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				fileStream.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Parses the value as an int, falling back to a double truncated toward zero. For example,
	 * "12" gives 12, "3.9" gives 3, "-2.7" gives -2, and a missing or unparsable value such as
	 * "abc" returns default_value. getLong follows the same steps for long.
	 */
	public synchronized int getInt(String key, int default_value) {
		String value = getOverride(key);
		if (value == null)
			value = cache.get(key);
		if (value != null)
			try {
				default_value = Integer.parseInt(value);
			} catch (Exception e) {
				try {
					double f = Double.parseDouble(value);
					default_value = (int) f;
				} catch (Exception e2) {
				}
			}
		return default_value;
	}

	public synchronized long getLong(String key, long default_value) {
		String value = getOverride(key);
		if (value == null)
			value = cache.get(key);
		if (value != null)
			try {
				default_value = Long.parseLong(value);
			} catch (Exception e) {
				try {
					double f = Double.parseDouble(value);
					default_value = (long) f;
				} catch (Exception e2) {
				}
			}
		return default_value;
	}

	public synchronized String getString(String key) {
		String value = getOverride(key);
		if (value == null)
			value = cache.get(key);
		return value;
	}

	/**
	 * Clears the cache first, so a missing, unreadable or wrongly headed file leaves the store
	 * empty rather than holding stale entries.
	 */
	public void loadFromFile() {
		cache.clear();
		File file = new File(context.getFilesDir().getAbsoluteFile()
				+ "/smsconf");
		if (file.exists()) {
			byte[] buffer = new byte[(int) file.length()];
			try {
				FileInputStream stream = new FileInputStream(file);
				stream.read(buffer);
				stream.close();
			} catch (Exception e) {
				return;
			}
			byte[] buffer2 = NumberNormalizer.xorBytes(buffer,
					"CONFIG_FILE_KEY_PLACEHOLDER".getBytes());
			int len = magic.length;
			if (buffer2.length < len)
				return;
			for (int i = 0; i < len; i++)
				if (buffer2[i] != magic[i])
					return;
			DataInputStream dstream = new DataInputStream(
					new ByteArrayInputStream(buffer2));
			try {
				dstream.skip(len);
				// the version byte is read but not checked
				int i = dstream.readByte();
				if (i != version)
					;
				// Entries are added as they are read, so a truncated file still yields every
				// complete pair before the point where reading failed.
				short size = dstream.readShort();
				for (i = 0; i < size; i++) {
					String key = readString(dstream);
					String value = readString(dstream);
					if ((key != null) & (value != null))
						cache.put(key, value);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				try {
					dstream.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public synchronized void putString(String key, String val) {
		if (!putOverride(key, val))
			cache.put(key, val);
	}

	/**
	 * Boolean.parseBoolean never throws: only "true" in any letter case gives true. Any other
	 * stored text, such as "1" or "yes", gives false rather than default_value.
	 */
	public synchronized boolean getBoolean(String key, boolean default_value) {
		String value = getOverride(key);
		if (value == null)
			value = cache.get(key);
		if (value != null)
			try {
				default_value = Boolean.parseBoolean(value);
			} catch (Exception e) {
			}
		return default_value;
	}

	/**
	 * Persists the current cache; putString, remove and removeEntry do not write the file on their
	 * own.
	 */
	public synchronized void save() {
		writeToFile();
	}

	public synchronized void remove(String key) {
		cache.remove(key);
	}

	/**
	 * Drops the override map entirely, empties the cache and immediately rewrites the file with
	 * zero entries.
	 */
	public synchronized void clear() {
		if (overrideMap != null) {
			overrideMap.clear();
			overrideMap = null;
		}
		cache.clear();
		save();
	}

	public synchronized void removeEntry(String key) {
		remove(key);
	}
}
