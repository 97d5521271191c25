/*
 * Records 8 kHz mono 16-bit microphone audio on a background thread, passes each buffer through
 * the subclass's encoder and appends the result to the output file. start opens the file first and
 * spawns RecordTask only if that works; stop and cancel just set flags the loop polls. Progress
 * and outcome go to the listener: onComplete after stop, the time cap or a write failure,
 * onCancelled after cancel, a call broadcast or shouldContinue returning false.
 */
package cn.com.evteria.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AudioRecorder {
	/**
	 * Time stop was requested; the loop keeps recording for 500 ms after it.
	 */
	private volatile long startTime;
	protected volatile boolean stopped;
	protected boolean cancelled;
	protected File outputFile;
	private int bufferSize;
	protected AudioRecord audioRecord;
	protected RecordListener listener;
	protected FileOutputStream outputStream;
	protected Context context;
	
	public AudioRecorder(Context context, File file, RecordListener listener) {
		super();
		this.outputFile = file;
		this.listener = listener;
		this.context = context.getApplicationContext();
	}
	
	private BroadcastReceiver stateReceiver = new RecorderCallReceiver(this);
	
	private void registerStateReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		
		context.registerReceiver(stateReceiver, filter);
	}
	
	private void unregisterStateReceiver(Context context) {
		context.unregisterReceiver(stateReceiver);
	}

	private boolean openOutput() {
		boolean success = true;
		try {
			outputStream = new FileOutputStream(outputFile);
		} catch (Exception e) {
			if (listener != null) listener.onError(RecordListener.ERROR_IO_EXCEPTION);
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	public void start() {
		if (openOutput()) new Thread(new RecordTask()).start();
	}

	protected abstract long bytesToMillis(long bytes);

	protected abstract void closeEncoder(int encoder);

	protected abstract byte[] encode(int encoder, byte[] data);

	public void stop() {
		startTime = System.currentTimeMillis();
		stopped = true;
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public class RecordTask implements Runnable {
		public void run() {
			bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// Raises small minimum sizes to 4096 bytes per read.
			if (bufferSize < 4096) bufferSize = 4096;

			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			byte[] buffer = new byte[bufferSize];

			boolean recordReady = true;
			try {
				audioRecord.startRecording();
			} catch (Exception e) {
				recordReady = false;
			}
			
			// If recording could not start, the opened file is closed and the microphone error
			// reported; no receiver or encoder was set up, so neither is torn down.
			if (!recordReady) {
				releaseRecord();
				
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (listener != null) listener.onError(RecordListener.ERROR_MICROPONE_OCCUPIED);
				return;
			}
			else {
				if (listener != null) listener.onAudioStarted();
				
				registerStateReceiver(context);
				
				int encoder = initEncoder();
				
				int duration = 0;
				while (true) {
					// Checked before each read, so a false from shouldContinue ends the loop as a
					// cancellation.
					if (listener != null && !listener.shouldContinue()) cancelled = true;
					
					if (cancelled) {
						break;
					}
					
					audioRecord.read(buffer, 0, bufferSize);
					byte[] encoded = encode(encoder, buffer);
					try {
						outputStream.write(encoded);
					} catch (IOException e) {
						e.printStackTrace();
						// A failed write ends the recording as completed with what was written so
						// far.
						stopped = true;
						break;
					}
					
					// Duration accumulates from encoded sizes, not wall time: with the AMR
					// subclass a 140-byte chunk adds 200 ms.
					duration = (int) (bytesToMillis(encoded.length) + duration);
					if (listener != null) listener.onProgress(duration);
					
					// recordings are capped at 60 seconds
					if (duration > 60 * 1000) {
						stopped = true;
						break;
					}
					
					// after stop(), keep recording for another 500 ms before finishing
					if (stopped && System.currentTimeMillis() - startTime > 500) break;
				}

				closeEncoder(encoder);
				
				releaseRecord();
				
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// cancelled and stopped are checked independently, so each set flag gets its own
				// callback.
				if (cancelled) {
					if (listener != null) listener.onCancelled();
				}
				
				if (stopped) {
					if (listener != null) listener.onComplete(outputFile, duration);
				}
				
				unregisterStateReceiver(context);
			}
		}
	}

	/**
	 * Each step is guarded separately so a failing stop on an unstarted record still lets release
	 * run.
	 */
	protected void releaseRecord() {
		try {
			audioRecord.stop();
		} catch (Exception e) {
		}
		try {
			audioRecord.release();
			audioRecord = null;
		} catch (Exception e) {
		}
	}
	
	protected abstract int initEncoder();
}
