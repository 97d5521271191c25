// Stand-in for com.iflytek.msc.util.MscUtil of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MscUtil {
	/** The whole file, or null when it cannot be read. */
	public static byte[] readFile(String path) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception ignored) {
			}
		}
	}

	public static boolean writeFile(byte[] data, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(data);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The int after key (e.g. "timeout=") in a comma-separated parameter string; def when absent
	 * or not a number.
	 */
	public static int getIntParam(String params, String key, int def) {
		if (params == null || key == null) return def;
		for (String part : params.split(",")) {
			part = part.trim();
			if (part.startsWith(key)) {
				try {
					return Integer.parseInt(part.substring(key.length()).trim());
				} catch (NumberFormatException e) {
					return def;
				}
			}
		}
		return def;
	}
}
