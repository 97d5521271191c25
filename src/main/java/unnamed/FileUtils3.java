/*
 * Static file helpers for an Android app: storage and path queries, a rename that replaces its
 * target, copies, and two writers (processFile and extractZipEntry) that produce an output file,
 * can check its MD5 against a hex string, and delete the output on failure. getVersionString reads
 * a dotted four-part version either from a file's first four bytes or from a version table in an
 * SQLite database. No fields are kept, and each call opens and closes its own streams or database.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils3 {

    /**
     * Delegates to PrefsManager to resolve the rules database file name to a full path.
     */
    public static String getFirewallRulesDbPath() {
        String path = PrefsManager.getInstance().getPath("firewall_sys_rules.db");
        return path;
    }

    /**
     * Type 2 reads the version from the file's first four bytes and type 3 from the database's
     * version table; any other type, or any read failure, gives null.
     */
    public static String getVersionString(int type, String path) {
        if (type == 2) {
            return readBinaryVersion(path);
        }
        if (type == 3) {
            return readDatabaseVersion(path);
        }
        return null;
    }

    public static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        // Compares against the MEDIA_MOUNTED state value, so a read-only mount reports a different
        // state and counts as not mounted.
        return storageState.equals("mounted");
    }

    /**
     * Input that HashUtils.isEmpty accepts becomes the bare separator; otherwise a separator is
     * appended only when missing, so /sdcard becomes /sdcard/ and /sdcard/ stays as it is.
     */
    public static String ensureTrailingSeparator(String path) {
        if (HashUtils.isEmpty(path)) {
            path = File.separator;
        } else if (path.charAt(path.length() - 1) != File.separatorChar) {
            path = String.valueOf(path) + File.separatorChar;
        }
        return path;
    }

    public static long getAvailableStorageBytes() {
        String path = Environment.getDataDirectory().getPath();
        StatFs stats = new StatFs(path);
        // Both factors are widened to long before the multiply, so the byte count for a large data
        // partition cannot overflow int.
        long blockSize = stats.getBlockSize();
        long blocksFree = stats.getAvailableBlocks();
        long bytesAvailable = blockSize * blocksFree;
        return bytesAvailable;
    }

    public static String getExternalStoragePath() {
        // Returns null when external storage is not mounted, else its root path with a trailing
        // separator.
        if (!isExternalStorageMounted()) {
            return null;
        }
        File folder = Environment.getExternalStorageDirectory();
        String path = folder.getPath();
        String path2 = ensureTrailingSeparator(path);
        return path2;
    }

    // Replaces an existing target, retrying its deletion up to three times.
    public static boolean renameWithRetry(String oldPath, String newPath) {
        File newFile = new File(newPath);
        if (newFile.exists()) {
            // Makes three delete attempts with a 100 ms sleep after each failure, about 300 ms in
            // all, before giving up; interrupts are ignored. The rename runs only after a
            // successful delete, and its result is returned.
            int retries = 3;
            do {
                if (newFile.delete()) {
                    return new File(oldPath).renameTo(newFile);
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            } while (--retries > 0);
            return false;
        }
        // With no existing target, a plain rename is enough.
        return new File(oldPath).renameTo(newFile);
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        // Passes false as FileUtils.copyFile's third flag.
        return FileUtils.copyFile(new File(srcPath), new File(dstPath), false);
    }

    /**
     * Writes dst by passing src, plus the file at path alg opened read-only, through
     * StreamTransformer. When chksum is non-empty, the MD5 of the bytes written must match it; on
     * a mismatch or an Exception, dst is deleted and false returned. All three streams are closed
     * on every path, and a Throwable that is not an Exception is rethrown after cleanup.
     */
    public static boolean processFile(String alg, String src, String dst, String chksum) {
        InputStream in = null;
        boolean result = false;
        RandomAccessFileSource source = null;
        OutputStream out = null;
        try {
            // dst is created before src is opened, so a missing src still leaves a file, which the
            // catch block deletes.
            out = new FileOutputStream(dst);
            in = new FileInputStream(src);
            source = new RandomAccessFileSource(new RandomAccessFile(alg, "r"));
            MessageDigest md = null;
            if (!HashUtils.isEmpty(chksum)) {
                md = MessageDigest.getInstance("MD5");
                // Wrapping the output makes the digest cover the transformed bytes that reach dst,
                // not the source bytes.
                out = new DigestOutputStream(out, md);
            }
            StreamTransformer tr = new StreamTransformer();
            tr.transform(source, in, out);
            if (md != null) {
                String hash = HashUtils.toHexString(md.digest());
                // Ignoring case lets either upper- or lower-case hex checksums match.
                if (hash.compareToIgnoreCase(chksum) == 0) {
                    result = true;
                }
            } else {
                result = true;
            }
        } catch (Exception e) {
            try {
                if (source != null) {
                    source.close();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                new File(dst).delete();
            } catch (Exception e2) {
            }
            return result;
        } catch (Throwable th) {
            try {
                if (source != null) {
                    source.close();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                new File(dst).delete();
            } catch (Exception e3) {
            }
            throw th;
        }
        // On the normal path all streams are closed, then dst is removed if verification failed.
        try {
            if (source != null) {
                source.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (!result) {
                new File(dst).delete();
            }
        } catch (Exception e4) {
        }
        return result;
    }

    // Extracts the first entry of the archive; the output is removed unless it was written and verified.
    public static boolean extractZipEntry(String src, String dst, String chksum) {
        ZipFile file = null;
        InputStream in = null;
        OutputStream out = null;
        boolean result = false;
        try {
            file = new ZipFile(src);
            Enumeration<? extends ZipEntry> entries = file.entries();
            // Only the first entry in the archive's enumeration is read; an archive with no
            // entries leaves result false.
            if (entries.hasMoreElements()) {
                in = file.getInputStream(entries.nextElement());
                MessageDigest md = null;
                if (!HashUtils.isEmpty(chksum)) {
                    md = MessageDigest.getInstance("MD5");
                    in = new DigestInputStream(in, md);
                }
                byte[] buffer = new byte[4096];
                out = new FileOutputStream(dst);
                while (true) {
                    int read = in.read(buffer);
                    // Ends on end of stream (-1), and also on a zero-length read.
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                out.flush();
                // True when no checksum was given; otherwise the hex MD5 must match chksum,
                // ignoring case.
                result = md == null || HashUtils.toHexString(md.digest()).compareToIgnoreCase(chksum) == 0;
            }
        } catch (Exception e2) {
            // Failures are only logged; result stays false, so the finally block deletes dst.
            e2.printStackTrace();
        } finally {
            // Closes output, then input, then the archive; File.delete on a dst that was never
            // created just returns false.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (file != null) {
                    file.close();
                }
                if (!result) {
                    new File(dst).delete();
                }
            } catch (Exception e3) {
            }
        }
        return result;
    }

    /**
     * Formats the first four bytes as a.b.c.d. Bytes are signed, so values from 0x80 up print
     * negative (0xFF gives -1). A single read returning fewer than four bytes, or any exception,
     * leaves null.
     */
    private static String readBinaryVersion(String path) {
        FileInputStream in = null;
        String version = null;
        try {
            in = new FileInputStream(path);
            byte[] header = new byte[4];
            int read = in.read(header);
            if (read >= 4) {
                String version2 = String.format("%d.%d.%d.%d", Byte.valueOf(header[0]), Byte.valueOf(header[1]), Byte.valueOf(header[2]), Byte.valueOf(header[3]));
                version = version2;
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {
                }
            }
        }
        return version;
    }

    private static String readDatabaseVersion(String path) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String version = null;
        try {
            // Flags 17 are OPEN_READONLY together with NO_LOCALIZED_COLLATORS, so the file is only
            // read.
            db = SQLiteDatabase.openDatabase(path, null, 17);
            c = db.rawQuery("SELECT major, minor, build, subcnt FROM version", null);
            // Only the first row counts; its major, minor, build and subcnt columns become
            // a.b.c.d, and no row or any exception gives null.
            if (c != null && c.moveToFirst()) {
                String version2 = String.format("%d.%d.%d.%d", Integer.valueOf(c.getInt(0)), Integer.valueOf(c.getInt(1)), Integer.valueOf(c.getInt(2)), Integer.valueOf(c.getInt(3)));
                version = version2;
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return version;
    }
}
