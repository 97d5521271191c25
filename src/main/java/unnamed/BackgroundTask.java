package unnamed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A unit of work PrefsManager.register runs on a worker thread. Every phase change is announced
 * to EventDispatcher listeners of TYPE_3 with the task as the event object, so the owner can
 * follow it (SmsSendController's senders).
 */
public abstract class BackgroundTask implements Runnable {

    /** Receives downloaded bytes; a nonzero return stops the download with that code. */
    public interface WriteCallback {
        int write(byte[] data, int length);
    }

    /** Error codes of download(). */
    public static final int ERROR_HTTP = 5;
    public static final int ERROR_NETWORK = 7;
    public static final int ERROR_SIZE = 8;

    private final int type;
    private volatile int errorCode;
    private volatile int phase;
    private volatile boolean cancelled;

    /** type tells the kinds of task apart: 1 checks for updates, 2 installs them. */
    public BackgroundTask(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Moves the task to a new phase and tells the TYPE_3 listeners. */
    public void setPhase(int phase) {
        this.phase = phase;
        EventDispatcher.getInstance().dispatch(EventDispatcher.TYPE_3, Integer.valueOf(type), this);
    }

    /** The current phase, 0 before the task has run. */
    public int getStatus() {
        return phase;
    }

    /** Whether state names work in progress (nonzero) and the task may go on (not cancelled). */
    public boolean checkState(int state) {
        return state != 0 && !cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Fetches baseUrl + spec.name and hands the bytes to callback in chunks. Returns 0, the
     * callback's nonzero code, ERROR_HTTP for a reply other than 200, ERROR_NETWORK when the
     * connection fails, or ERROR_SIZE when spec.size is set and differs from the bytes received.
     */
    public int download(String baseUrl, ResourceUtils.ResourceSpec spec, WriteCallback callback) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + spec.name).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_HTTP;
            }
            in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                total += n;
                int ret = callback.write(buffer, n);
                if (ret != 0) {
                    return ret;
                }
            }
            if (spec.size > 0 && total != spec.size) {
                return ERROR_SIZE;
            }
            return 0;
        } catch (Exception e) {
            return ERROR_NETWORK;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Whether the bundle's [version] entry key is newer than version. */
    public boolean hasNewVersion(DataBundle bundle, String key, String version) {
        if (bundle == null) {
            return false;
        }
        String newVersion = bundle.getValue("version", key);
        return newVersion != null && VersionComparator.compare(newVersion, version) > 0;
    }
}
