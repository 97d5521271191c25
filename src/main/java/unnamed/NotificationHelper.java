/*
 * Wraps one status-bar notification identified by notificationId. The constructor captures
 * content, the intent and system services. show builds the Notification once, then refreshes its
 * content, flags, sound, lights and vibration and posts it. update replaces any non-null texts and
 * reposts, and cancel removes the notification and stops vibration. Sound and vibration follow
 * stored preferences only for one specific id when not silent. Every other post is silent but
 * shows lights.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.RemoteViews;

import com.evteria.walisms.ui.PreferenceStore;

public class NotificationHelper {

	private Context context;
	private Intent intent;
	private String tickerText;
	private String title;
	private String text;
	PendingIntent pendingIntent;
	private boolean ongoing;
	private NotificationManager notificationManager;
	private NotificationOptions options;
	private int icon;
	/**
	 * The constructor overwrites this, so the default never applies to constructed instances.
	 */
	private int notificationId = 1090723;// default
	private Notification notification;
	private Vibrator vibrator;
	private int number;
	private RemoteViews contentView;

	public NotificationHelper(Context context, Intent intent, int icon,
			String tickerText, String text, String title, int notificationId,
			NotificationOptions options, RemoteViews contentView) {
		// The constructor takes text before title, but init takes title before text, so each value
		// still lands in its matching field. Instances always start with ongoing set to true.
		this.init(context, intent, icon, tickerText, title, text, options,
				true, contentView);
		this.notificationId = notificationId;
	}

	private void init(Context context, Intent intent, int icon,
			String tickerText, String title, String text, NotificationOptions options,
			boolean ongoing, RemoteViews contentView) {
		this.context = context;
		this.intent = intent;
		this.icon = icon;
		this.tickerText = tickerText;
		this.title = title;
		this.text = text;
		this.ongoing = ongoing;
		this.options = options;
		this.contentView = contentView;

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void cancel() {
		if (ongoing) {
		}
		notificationManager.cancel(this.notificationId);
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	/**
	 * Removes the notification with this id, whoever posted it.
	 */
	public static void cancel(Context context, int notificationId) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notificationId);
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void update(String tickerText, String title, String text,
			boolean isReplace) {
		// A null argument keeps the previous value, so a caller can change one text alone.
		if (title != null) {
			this.title = title;
		}
		if (tickerText != null) {
			this.tickerText = tickerText;
		}
		if (text != null) {
			this.text = text;
		}
		show(isReplace);
	}

	public boolean show(boolean silent) {
		try {
			// The PendingIntent and the Notification are created on the first show only, and later
			// calls edit the same object. FLAG_UPDATE_CURRENT replaces the extras of an existing
			// matching PendingIntent.
			if (notification == null) {
				pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification = new Notification(icon, this.tickerText,
						System.currentTimeMillis());
			}
			if (this.pendingIntent != null) {
				if (contentView == null) {
					 notification.tickerText=this.tickerText;
					notification.setLatestEventInfo(context, this.title,
							this.text, pendingIntent);
				} else {
					// With a custom view, setLatestEventInfo is still called to attach the click
					// intent, and contentView then replaces its layout.
					notification.setLatestEventInfo(context, null, null,
							pendingIntent);
					notification.contentView = contentView;
				}
			}
			// The ongoing field controls auto-cancel, not FLAG_ONGOING_EVENT: true makes a tap
			// dismiss the notification.
			if (!ongoing) {
				notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
			} else {
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			if (!silent && this.notificationId == 138001380) {
				// 通知设置
				PreferenceStore prefs = PreferenceStore.getInstance(context);
				if (prefs.getBoolean("message_ring", true)) {
					String ringToneUri = PreferenceStore.getInstance(context)
							.getString("message_ring_uri");
					if (ringToneUri != null) {
						notification.sound = Uri.parse(ringToneUri);
					} else {
                        // If looking up the default ringtone throws, the system default sound flag
                        // is used instead.
                        try{
						    notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } catch (Exception e) {
                            notification.defaults = Notification.DEFAULT_SOUND;
                        }
					}
					notification.ledARGB = Color.GREEN;
					notification.ledOnMS = 300;
					notification.ledOffMS = 1000;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				}

				// Vibration mode 2 never vibrates. Mode 1 vibrates only when an AudioManager
				// exists and the ringer is not in normal mode. Any other value, including the
				// default 0, always vibrates.
				int vibratorState = prefs.getInt("message_ring_vibrator", 0);
				if (2 != vibratorState) {
					boolean doVibrator = true;
					if (1 == vibratorState) {
						AudioManager audioManager = (AudioManager) context
								.getSystemService(Context.AUDIO_SERVICE);
						if (audioManager == null
								|| AudioManager.RINGER_MODE_NORMAL == audioManager
										.getRingerMode()) {
							doVibrator = false;
						}
					}
					if (vibrator != null && doVibrator) {
						long[] pattern = { 100, 10, 100, 500 };
						// Repeat index -1 plays the pattern once: wait 100 ms, buzz 10 ms, pause
						// 100 ms, then buzz 500 ms.
						vibrator.vibrate(pattern, -1);
					}
				}
			} else {
				notification.sound = null;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}

			notification.number = number;

			notificationManager.notify(this.notificationId, notification);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int getId() {
		return notificationId;
	}

	public void setIcon(int icon) {
		this.icon = icon;
		if (notification != null) {
			notification.icon = icon;
		}
	}

	public void setOngoing(boolean ongoing) {
		this.ongoing = ongoing;
	}

}
