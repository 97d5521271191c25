/*
 * Stops its player on any received broadcast; AudioPlayer registers it for phone-state and
 * outgoing-call actions during playback.
 */
package cn.com.evteria.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PlayerCallReceiver extends BroadcastReceiver {
	private final AudioPlayer player;

	PlayerCallReceiver(AudioPlayer player) {
		this.player = player;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		player.stop();
	}
	
}
