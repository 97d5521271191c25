/*
 * Static file helpers that signal failure through a boolean result or by doing nothing, rather
 * than by throwing. They clear a directory's entries, rename, copy with optional removal of the
 * source, and write a byte array into a directory they create.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static void clearDirectory(String dir) {
        File currentFileDir = new File(dir, "");

        // list() is null when dir is not a readable directory, leaving nothing to do. Only direct
        // entries are deleted, and File.delete refuses a non-empty subdirectory, so such a
        // subdirectory is left in place.
        String[] fileList = currentFileDir.list();
        if (fileList != null) {
            int currentFilecnt = fileList.length;
            for (int i = 0; i < currentFilecnt; i++) {
                new File(dir, fileList[i]).delete();
            }
        }
    }

    public static boolean renameFile(File destFile, File newFile) {
        boolean success = false;
        // A missing source returns false without trying the rename.
        if (destFile.exists()) {
            try {
                success = destFile.renameTo(newFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public static boolean copyFile(File srcFile, File newFile,
            boolean removeSrcFile) {
        FileInputStream in = null;
        FileOutputStream out = null;
        // Returns false for a null or missing source, a null target, or any error during the copy.
        // The source is deleted only after every byte has been written, and errors on close are
        // ignored.
        if ((srcFile == null) || (!srcFile.exists()) || (newFile == null))
            return false;
        try {
            in = new FileInputStream(srcFile);
            byte[] data = new byte[1024];
            out = new FileOutputStream(newFile);
            int count;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
            if (removeSrcFile) {
                srcFile.delete();
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {

            }
        }
        return true;
    }

    public static boolean writeFile(String fileDir, String fileName,
            byte[] fileData) {
        FileOutputStream fileOutputStream = null;
        try {
            File directory = new File(fileDir);
            // The result of mkdirs is not checked, so an existing directory is fine, and an
            // existing file of the same name is overwritten.
            directory.mkdirs();
            File built = new File(directory, fileName);
            fileOutputStream = new FileOutputStream(built);
            fileOutputStream.write(fileData);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
