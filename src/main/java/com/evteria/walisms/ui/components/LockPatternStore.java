/*
 * Stores a lock pattern and a password as hashes in two key files, checks input against them, and
 * keeps a lockout deadline in shared preferences. The constructor picks the file paths, either
 * shared or per favorite id, records whether each file is non-empty and starts a LockFileObserver
 * on their directory. The save methods hash the input, write the file and drop the in-memory copy.
 * The check methods read the file once, cache its bytes and compare hashes, accepting any input
 * when the file is missing, unreadable or empty. stopObserving stops and releases the observer.
 */
package com.evteria.walisms.ui.components;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.SdkVersion;

public class LockPatternStore {

	private final ContentResolver resolver;
	/**
	 * Set at construction to whether the gesture file has any bytes; it is package-visible, and
	 * hasGesture reports it.
	 */
	final AtomicBoolean gestureSet = new AtomicBoolean(false);
	final AtomicBoolean passwordSet = new AtomicBoolean(false);
	/**
	 * Watches the key-file directory; it is null after stopObserving, which makes a second call do
	 * nothing.
	 */
	private FileObserver fileObserver;
	/** This is the length of the bytes we read from the file. */
	private int patternReadLength;
	/**
	 * Bytes read from the password file when the cache was last filled; zero makes checkPassword
	 * accept any input.
	 */
	private int passwordReadLength;
	private final Context context;
	String passwordPath;
	String gesturePath;
	/**
	 * Cached gesture file contents; null means the next checkPattern rereads the file, and
	 * savePattern and clearStoredLocks reset it to null.
	 */
	private byte[] patternHash;
	private byte[] passwordHash;

	public final static String PASSWORD_FILE_NAME = "password.key";
	public final static String GESTURE_FILE_NAME = "gesture.key";

	/**
	 * A negative favId uses shared key files in the app files directory; any other id gets
	 * prefixed files in a favority subfolder, e.g. favId 7 gives .../favority/7_gesture.key and
	 * .../favority/7_password.key.
	 */
	public LockPatternStore(Context context, long favId) {
		this.context = context;
		resolver = context.getContentResolver();

		String path = context.getApplicationContext().getFilesDir().getAbsolutePath();
		if (favId < 0) {
			gesturePath = path + "/" + GESTURE_FILE_NAME;
			passwordPath = path + "/" + PASSWORD_FILE_NAME;
		} else {
			StringBuilder sb = new StringBuilder(128);
			sb.append(path);
			sb.append("/favority/");
			File f = new File(sb.toString());
			// Creates the subfolder on first use; the observer below watches this same directory.
			if (!f.exists())
				f.mkdir();
			sb.append(favId);
			sb.append('_');
			gesturePath = sb.toString() + GESTURE_FILE_NAME;
			passwordPath = sb.toString() + PASSWORD_FILE_NAME;
		}

		{
			File file = new File(gesturePath);
			// length() is 0 for a missing file, so a missing file and an empty file both count as
			// not set.
			gestureSet.set(file.length() > 0);
		}
		{
			File file = new File(passwordPath);
			passwordSet.set(file.length() > 0);
		}
		// Both key files share one parent directory, so watching the gesture file's parent covers
		// the password file too.
		fileObserver = new LockFileObserver(this, new File(gesturePath).getParent(),
				FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE);
		fileObserver.startWatching();
	}

	private long readLongPref(String string, long dflt) {
		// Mode 0 is private mode, and both pref helpers use the same LockPatternUtils file.
		SharedPreferences uiPrefs = context.getSharedPreferences("LockPatternUtils", 0);
		return uiPrefs != null ? uiPrefs.getLong(string, dflt) : dflt;
	}

	/** Encodes the bytes as an upper-case hex string. */
	private static String toHex(byte[] bytes) {
		final String hexDigits = "0123456789ABCDEF";

		StringBuilder builder = new StringBuilder(128);

		for (int i = 0; i < bytes.length; i++) {
			// The & 0x0f masks undo sign extension of negative bytes, e.g. byte -1 (0xFF) gives
			// "FF" and 0x3A gives "3A".
			builder.append(hexDigits.charAt((bytes[i] >> 4) & 0x0f)).append(hexDigits.charAt(bytes[i] & 0x0f));
		}
		return builder.toString();
	}

	/**
	 * Inverse of patternToString: each byte is a cell index 0-8, read as row b/3 and column b%3,
	 * so byte 5 becomes row 1, column 2.
	 */
	public static List<LockPatternView.Cell> toPattern(String pattern) {
		List<LockPatternView.Cell> result = PatternHelper.createList();

		final byte[] bytes = pattern.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			result.add(LockPatternView.Cell.of(b / 3, b % 3));
		}
		return result;
	}

	private void writeLongPref(String string, long value) {
		SharedPreferences uiPrefs = context.getSharedPreferences("LockPatternUtils", 0);
		if (uiPrefs != null) {
			uiPrefs.edit().putLong(string, value).commit();
		}
	}

	/**
	 * Encodes each cell as one raw byte, row*3+column (0-8, not ASCII digits); a null pattern
	 * gives an empty string.
	 */
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		final int patternSize = pattern.size();

		byte[] res = new byte[patternSize];
		for (int i = 0; i < patternSize; i++) {
			LockPatternView.Cell cell = pattern.get(i);
			res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		return new String(res);
	}

	/**
	 * Uses the same cell encoding as patternToString, then SHA-1, giving 20 bytes; a null pattern
	 * gives null, and if SHA-1 is unavailable the plain cell bytes are returned.
	 */
	private static byte[] hashPattern(List<LockPatternView.Cell> pattern) {
		// Compute the hash
		byte[] bytes = null;
		if (pattern != null) {
			final int patternSize = pattern.size();

			bytes = new byte[patternSize];
			for (int i = 0; i < patternSize; i++) {
				LockPatternView.Cell cell = pattern.get(i);
				bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
			}
			if (SdkVersion.getLevel() >= 14) {
				try {
					MessageDigest md = MessageDigest.getInstance("SHA-1");
					bytes = md.digest(bytes);
				} catch (NoSuchAlgorithmException nsa) {
				}
			} else {
				try {
					bytes = MessageDigest.getInstance("SHA-1").digest(bytes);
				} catch (NoSuchAlgorithmException nsa) {
				}
			}
		}
		return bytes;
	}

	/**
	 * Hashes first, then clears the cache so the next checkPassword rereads the file; a null
	 * password truncates the file to zero length, which checkPassword treats as no password set.
	 */
	public void savePassword(String password, int id) {
		byte[] hash = hashPassword(password);
		passwordHash = null;
		try {
			RandomAccessFile raf = new RandomAccessFile(passwordPath, "rw");
			if (password == null) {
				raf.setLength(0);
			} else {
				raf.write(hash, 0, hash.length);
			}
			raf.close();
		} catch (FileNotFoundException fnfe) {
			Log.d("LockPatternUtils", "Unable to save lock pattern to " + passwordPath);
		} catch (IOException ioe) {
			Log.d("LockPatternUtils", "Unable to save lock pattern to " + passwordPath);
		}
	}

	public void setStealthMode(boolean b) {
	}

	public boolean hasGesture() {
		return gestureSet.get();
	}

	/**
	 * Reads the password file only when nothing is cached, then compares its bytes with the
	 * 72-byte result of hashPassword. A missing file or read error returns true and leaves the
	 * cache null, so the next call retries. An empty file caches a zero-length array and keeps
	 * returning true until savePassword or clearStoredLocks resets the cache.
	 */
	public boolean checkPassword(String password) {
		byte[] hash = hashPassword(password);

		if (passwordHash == null) {
			RandomAccessFile raf;
			try {
				raf = new RandomAccessFile(passwordPath, "r");
				passwordHash = new byte[(int) raf.length()];
				passwordReadLength = raf.read(passwordHash, 0, passwordHash.length);
				raf.close();
				if (passwordReadLength > 0) {
					return Arrays.equals(passwordHash, hash);
				} else {
					return true;
				}
			} catch (FileNotFoundException fnfe) {
				return true;
			} catch (IOException ioe) {
				return true;
			}
		} else {
			if (passwordReadLength > 0) {
				return Arrays.equals(passwordHash, hash);
			} else {
				return true;
			}
		}
	}

	/**
	 * Same caching and accept-when-unset rules as checkPassword, but the stored bytes are compared
	 * with hashPattern of the drawn cells.
	 */
	public boolean checkPattern(List<LockPatternView.Cell> pattern) {
		if (patternHash == null) {
			RandomAccessFile raf;
			try {
				raf = new RandomAccessFile(gesturePath, "r");
				patternHash = new byte[(int) raf.length()];
				patternReadLength = raf.read(patternHash, 0, patternHash.length);
				raf.close();
				if (patternReadLength > 0) {
					return Arrays.equals(patternHash, hashPattern(pattern));
				} else {
					return true;
				}
			} catch (FileNotFoundException fnfe) {
				return true;
			} catch (IOException ioe) {
				return true;
			}
		} else {
			if (patternReadLength > 0) {
				return Arrays.equals(patternHash, hashPattern(pattern));
			} else {
				return true;
			}
		}
	}

	/**
	 * Mirrors savePassword for the gesture file: a null pattern empties the file, otherwise the
	 * 20-byte SHA-1 is written from offset 0.
	 */
	public void savePattern(List<LockPatternView.Cell> pattern) {
		byte[] hash = hashPattern(pattern);
		patternHash = null;
		try {
			RandomAccessFile raf = new RandomAccessFile(gesturePath, "rw");
			if (pattern == null) {
				raf.setLength(0);
			} else {
				raf.write(hash, 0, hash.length);
			}
			raf.close();
		} catch (FileNotFoundException fnfe) {
			Log.d("LockPatternUtils", "Unable to save lock pattern to " + gesturePath);
		} catch (IOException ioe) {
			Log.d("LockPatternUtils", "Unable to save lock pattern to " + gesturePath);
		}

	}

	public void setVibrateOnTouch(boolean b) {
	}

	public boolean isFallbackAllowed() {
		return false;
	}

	/**
	 * Empties both key files rather than deleting them, so both checks then accept any input;
	 * clearStoredLocks deletes the files instead.
	 */
	public void clearLock() {
		savePassword(null, 0);
		setStealthMode(false);
		savePattern(null);
	}

	public void setShowErrors(boolean b) {
	}

	/**
	 * Returns the upper-case hex of SHA-1 (40 chars) followed by the hex of MD5 (32 chars), as 72
	 * bytes; null input or a missing algorithm gives null, and algo records which digest was being
	 * fetched so the log names it.
	 */
	public byte[] hashPassword(String pw) {
		byte[] bytes = null;
		if (pw != null) {
			if (SdkVersion.getLevel() >= 14) {
				String algo = null;
				try {
					byte[] bytesForHash = pw.getBytes();
					algo = "SHA-1";
					MessageDigest sha = MessageDigest.getInstance(algo);
					byte[] sha1Hash = sha.digest(bytesForHash);
					algo = "MD5";
					MessageDigest md5 = MessageDigest.getInstance(algo);
					byte[] md5Hash = md5.digest(bytesForHash);
					bytes = (toHex(sha1Hash) + toHex(md5Hash)).getBytes();
				} catch (NoSuchAlgorithmException e) {
					Log.d("LockPatternUtils", "4.0+ Failed to encode string because of missing algorithm: " + algo);
				}
			} else {
				String algo = null;
				try {
					byte[] bytesForHash = pw.getBytes();
					algo = "SHA-1";
					MessageDigest sha = MessageDigest.getInstance(algo);
					byte[] sha1Hash = sha.digest(bytesForHash);
					algo = "MD5";
					MessageDigest md5 = MessageDigest.getInstance(algo);
					byte[] md5Hash = md5.digest(bytesForHash);

					bytes = (toHex(sha1Hash) + toHex(md5Hash)).getBytes();
				} catch (NoSuchAlgorithmException e) {
					Log.d("LockPatternUtils", "Failed to encode string because of missing algorithm: " + algo);
				}
			}
		}
		return bytes;
	}

	public void clearStoredLocks() {
		// Dropping both caches forces the next check to reread; with the files gone that read
		// fails and the check returns true.
		this.patternHash = null;
		this.passwordHash = null;
		try {
			File gestureFile = new File(gesturePath);
			if (gestureFile.exists()) {
				gestureFile.delete();
			}
			File passwordFile = new File(passwordPath);
			if (passwordFile.exists()) {
				passwordFile.delete();
			}
		} catch (Exception e) {

		}

	}

	public void stopObserving() {
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}
	}

	public boolean isLockSupported() {
		return true;
	}

	/**
	 * Length of one lockout: 30000 ms, which is 30 s.
	 */
	private static final long FAILED_ATTEMPT_TIMEOUT_MS = 30000L;

	/**
	 * The deadline is measured on elapsedRealtime, the time since boot including sleep; e.g. now
	 * 100000 stores 130000.
	 */
	public long startLockout() {
		final long lockDeadline = SystemClock.elapsedRealtime() + FAILED_ATTEMPT_TIMEOUT_MS;
		writeLongPref("walisms.lockoutattemptdeadline", lockDeadline);
		return lockDeadline;
	}

	public long getLockoutDeadline() {
		long lockoutDeadline = readLongPref("walisms.lockoutattemptdeadline", 0);
		final long now = SystemClock.elapsedRealtime();
		// A deadline more than 30 s ahead cannot come from startLockout in this boot, because
		// elapsedRealtime restarts at boot. Such values, past values and the default 0 all give 0.
		// For example, with 130000 stored, now 120000 returns 130000 and now 131000 returns 0.
		if (lockoutDeadline < now || lockoutDeadline > (now + FAILED_ATTEMPT_TIMEOUT_MS)) {
			// timeout expired
			return 0;
		}
		return lockoutDeadline;
	}
}
