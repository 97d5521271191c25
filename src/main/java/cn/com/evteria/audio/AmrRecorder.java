/*
 * Binds the recorder's encoding hooks to the native AMR calls in AudioManager, so the inherited
 * recording loop encodes each buffer with them.
 */
package cn.com.evteria.audio;

import android.content.Context;

import java.io.File;

public class AmrRecorder extends AudioRecorder {
	
	public AmrRecorder(Context context, File file, RecordListener listener) {
		super(context, file, listener);
	}

	@Override
	protected long bytesToMillis(long bytes) {
		return AudioManager.bytesToMillis(bytes);
	}

	@Override
	protected byte[] encode(int encoder, byte[] data) {
		return AudioManager.AmrEncode(encoder, data);
	}
	
	@Override
	protected void closeEncoder(int encoder) {
		AudioManager.AmrEncDestroy(encoder);
	}
	
	@Override
	protected int initEncoder() {
		return AudioManager.AmrEncInit();
	}
}
