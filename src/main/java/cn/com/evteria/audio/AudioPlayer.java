/*
 * Plays an encoded file on a background thread: start sets the playing flag and spawns PlayTask,
 * which reads the file in chunks, decodes each through the native decoder and streams the PCM to
 * an AudioTrack. stop only clears the volatile flag, so the thread ends before decoding its next
 * chunk. While a task runs, a receiver listens for phone-state and outgoing-call broadcasts and
 * stops playback.
 */
package cn.com.evteria.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public abstract class AudioPlayer {
	protected File file;
	protected volatile boolean playing;
	protected PlaybackListener listener;
	protected Context context;
	
	public AudioPlayer(Context context, 
			File mediaFile,
			PlaybackListener listener) {
		super();
		this.file = mediaFile;
		this.listener = listener;
		this.context = context;
	}
	
	/**
	 * Created once per player and registered only while a PlayTask runs.
	 */
	private BroadcastReceiver stateReceiver = new PlayerCallReceiver(this);
	
	private void registerStateReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		
		context.registerReceiver(stateReceiver, filter);
	}
	
	private void unregisterStateReceiver(Context context) {
		context.unregisterReceiver(stateReceiver);
	}
	
	public void start() {
		playing = true;
		new Thread(new PlayTask()).start();
	}
	
	public void stop() {
		this.playing = false;
	}
	
	public class PlayTask implements Runnable {

		@Override
		public void run() {
			registerStateReceiver(context.getApplicationContext());

			int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			
			AudioTrack audio = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
			audio.play();
			
			int decoder = -1;
			FileInputStream fos = null;
			try {
				decoder = AudioManager.AmrDecInit();
				// Reads ten frames per chunk; a short last chunk is trimmed with copyOf so the
				// decoder sees only the bytes actually read.
				byte[] encoded = new byte[AudioManager.AmrFrameSize() * 10];
				
				fos = new FileInputStream(file);
				int read;
				while ((read = fos.read(encoded)) != -1) {
					if (!playing) break;
					
					byte[] decoded = AudioManager.AmrDecode(decoder, read == encoded.length ? encoded : Arrays.copyOf(encoded, read));
					audio.write(decoded, 0, decoded.length);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (fos != null) fos.close();
				}
				catch (Exception e) {
				}
				// -1 means AmrDecInit was never reached or threw, so there is no handle to
				// destroy.
				if (decoder != -1) AudioManager.AmrDecDestroy(decoder);
				unregisterStateReceiver(context.getApplicationContext());
			}

			audio.stop();
			audio.release();
			
			// playing is still true unless stop was called, so a stopped playback reports nothing,
			// while an ended or failed one does.
			if (listener != null && playing) listener.onPlaybackFinished();
		}
	}
}
