/*
 * Manages a download cache directory. init stores and creates the directory and prunes files in
 * it. isFileValid checks a cached file by size and MD5 and deletes it when the check fails.
 * isFileValid and getCachePath build paths from the directory that init stores, so init must run
 * first. md5Of hashes a string key.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class DownloadCache {
    private static DownloadCache    instance;

    private String cacheDir;

    public static synchronized DownloadCache getInstance() {
        if (instance == null) {
            instance = new DownloadCache();
        }
        return instance;
    }

    /**
     * Streams the file through MD5 in 4096-byte chunks and returns the hex digest, or null on any
     * error.
     */
    String computeMd5(File file) {
        String hash = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[4096];
            int len = 0;
            while ((len = fis.read(buf, 0, buf.length)) > 0) {
                md5.update(buf, 0, len);
            }
            byte[] data = md5.digest();
            hash = HashUtils.toHexString(data);
        } catch (Exception e) {
            // IGNORE
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // IGNORE
                }
            }
        }
        return hash;
    }

    public void init(String destDir) {
        cacheDir = FileUtils3.ensureTrailingSeparator(destDir);
        new File(cacheDir).mkdirs();

        try {
            long now = System.currentTimeMillis();
            // Two days in milliseconds, 172,800,000, which fits in int arithmetic. Leftover .tmp
            // files are removed whatever their age, and other files older than the cutoff are
            // deleted. A null listing throws, and the exception is swallowed.
            long expiredTime = 24 * 60 * 60 * 1000 * 2;
            long cutTime = now - expiredTime;
            for (File f : new File(cacheDir).listFiles()) {
                if (f.getName().endsWith(".tmp")) {
                    f.delete();
                } else {
                    long lastMod = f.lastModified();
                    if (lastMod < cutTime) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            // IGNORE
        }
    }

    public boolean isFileValid(String name, int expectSize, String expectHash) {
        boolean valid = false;
        File file = new File(cacheDir + name);
        if (file.exists()) {
            long length = file.length();
            if (length == expectSize) {
                // An empty expected hash never validates, so the file is deleted even when its
                // size matches.
                if (!HashUtils.isEmpty(expectHash)) {
                    String hash = computeMd5(file);
                    if (!HashUtils.isEmpty(hash)) {
                        valid = hash.equalsIgnoreCase(expectHash);
                    }
                }
            }
        }

        if (!valid && file.exists()) {
            file.delete();
        }

        return valid;
    }

    /**
     * Returns the hex MD5 of the key's UTF-8 bytes, or null if hashing fails.
     */
    public String md5Of(String key) {
        String sign = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key.getBytes("UTF-8"));
            byte[] digest = md5.digest();
            sign = HashUtils.toHexString(digest);
        } catch (Exception e) {
            // IGNORE
        }
        return sign;
    }

    public String getCachePath(String relativePath) {
        return cacheDir + relativePath;
    }

}
