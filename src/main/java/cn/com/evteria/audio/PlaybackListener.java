/*
 * Called when playback ends without stop having been called.
 */
package cn.com.evteria.audio;

public interface PlaybackListener {
	
	void onPlaybackFinished();
	
}
