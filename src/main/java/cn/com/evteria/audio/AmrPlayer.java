/*
 * Plays a file through the inherited AudioPlayer decoding and playback loop.
 */
package cn.com.evteria.audio;

import android.content.Context;

import java.io.File;

public class AmrPlayer extends AudioPlayer {
	
	public AmrPlayer(Context context, File file, PlaybackListener listener) {
		super(context, file, listener);
	}

}
