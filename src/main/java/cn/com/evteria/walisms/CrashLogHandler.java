/*
 * Installs itself as the process-wide default uncaught-exception handler as soon as it is
 * constructed, keeping the previous handler. On a crash it writes the throwable to a log file,
 * ignores any failure while writing, puts the previous handler back and kills the process, so the
 * previous handler is not invoked for this crash.
 */
package cn.com.evteria.walisms;

import android.content.Context;
import android.os.Process;

import unnamed.CrashLogger;

public class CrashLogHandler
  implements Thread.UncaughtExceptionHandler
{
    public CrashLogHandler(Context context)
    {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        
        logger = new CrashLogger("/sdcard/walisms.crash.log");
    }
    
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        try
        {
            // Any exception thrown while logging is swallowed, so the finally block always
            // restores the handler and ends the process.
            if (null != e && null != logger)
                logger.write("WALISMS", "", e);
        }
        catch (Exception e1)
        {
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            Process.killProcess(Process.myPid());
        }
    }
    
    private Thread.UncaughtExceptionHandler defaultHandler;
    private CrashLogger logger;
}
