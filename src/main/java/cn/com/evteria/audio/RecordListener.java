/*
 * Callbacks from the recording thread; onProgress and onComplete durations are estimated from
 * encoded size, in milliseconds.
 */
package cn.com.evteria.audio;

import java.io.File;

public interface RecordListener {
	static final int ERROR_MICROPONE_OCCUPIED	= -1;
	static final int ERROR_IO_EXCEPTION			= -2;
	
	void onAudioStarted();
	void onProgress(int mills);
	void onComplete(File file, long length);
	void onError(int errCode);
	void onCancelled();
	boolean shouldContinue();
}
