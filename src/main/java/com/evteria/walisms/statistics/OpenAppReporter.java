/*
 * Records app-open usage on a background thread and reports it to a remote servlet. start4 accepts
 * a call only when no run is active, then spawns a thread whose run method reads DailyUsageLog. If
 * the log needs a reset, run records today and saves. Otherwise it sends the summary as a type 4
 * request, marks today, prunes old records on a "0" Return code and records today otherwise, then
 * saves. At the end it invokes the shared callback and clears the running flag.
 */
package com.evteria.walisms.statistics;

import android.content.Context;

import unnamed.ClientRequest;
import unnamed.DailyUsageLog;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.NetworkStatus;

public class OpenAppReporter implements Runnable {

	public interface Callback {
		void onFinished();
	}

	private Context context;
	/**
	 * Static, so each accepted start4 call replaces the callback for every later run.
	 */
	private static Callback callback;

	/**
	 * Volatile because the worker thread clears it while start4 reads it under the class lock.
	 */
	private static volatile boolean running = false;

	public static synchronized void start4(Context context, Callback callback) {
		if (!running) {
			running = true;
			OpenAppReporter.callback = callback;
			OpenAppReporter reporter = new OpenAppReporter();
			reporter.context = context;
			new Thread(reporter).start();
		}
	}

	@Override
	public void run() {
		try {
			DailyUsageLog usageLog = new DailyUsageLog(this.context);
			if (usageLog.needsReset()) {
				usageLog.recordToday();
				usageLog.save();
			} else {
				String records = usageLog.summary();
				// Skip the report when there is no network connection
				try {
					NetworkStatus ns = NetworkStatus.getInstance(context);
					if(ns.getNetworkState()==-1){
						// Clearing the flag lets a later start4 run again; this path returns
						// before the callback is called.
						running = false;
						return;
					}
				} catch (Exception ex) {
				}
				ClientRequest r = new ClientRequest(context);
				r.setType(4);
				r.putParam("OPEN_APP", records);
				HttpRequest httpClient = new HttpRequest("http://reports.example/bizcontrol/ACServlet", r, context, false);
				final DocumentLoader loader = httpClient.send();
				// Whenever we try to connect server, we need mark this
				// happening.
				usageLog.markToday();
				// The do/while(false) lets break skip straight to save.
				do {
					// No loader is handled like a failed return code: today is recorded instead of
					// pruning.
					if (null == loader) {
						usageLog.recordToday();
						break;
					}
					String rc = loader.findElement(null, "Return").getValue();
					if ("0".equals(rc)) {
						usageLog.pruneOld();
					} else {
						usageLog.recordToday();
					}
				} while (false);
				usageLog.save();
			}
		} catch (Exception ex) {
			
		}
		if (null != callback) {
			callback.onFinished();
		}
		running = false;
	}	
}
