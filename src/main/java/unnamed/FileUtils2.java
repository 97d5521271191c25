package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the firewall core.
 */
public class FileUtils2 {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Copies an asset of the app to the given path, creating its folder. Returns false when the
     * copy failed; a partly written file is then removed.
     */
    public static boolean copyAsset(Context context, String assetName, String destPath) {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception ignored) {
            }
            dest.delete();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
