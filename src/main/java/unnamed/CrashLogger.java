package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends crash reports to a log file: time, tag, message and the stack trace.
 */
public class CrashLogger {
    private final String path;

    public CrashLogger(String path) {
        this.path = path;
    }

    public synchronized void write(String tag, String message, Throwable throwable) {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(path, true));
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            writer.println(time + " " + tag + ": " + (message == null ? "" : message));
            if (throwable != null) {
                throwable.printStackTrace(writer);
            }
            writer.println();
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
