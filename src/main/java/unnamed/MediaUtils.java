package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.com.evteria.attachment.AttachmentList;

import com.evteria.walisms.ui.mms.SlideshowActivity;

/**
 * Opens an MMS message for viewing or playing in the slideshow screen.
 */
public class MediaUtils {
	private MediaUtils() {
	}

	/**
	 * With a persister, the slideshow being edited is first written to the message at uri so the
	 * screen shows its current parts. Stored messages pass no persister.
	 */
	public static void playMedia(Context context, Uri uri, AttachmentList slideshow, ContactInfo persister) {
		if (slideshow != null && persister != null) {
			FileRegistry body = slideshow.acquire();
			try {
				persister.updateParts(uri, body);
			} catch (HttpException e) {
				Log.e("MediaUtils", "Unable to save slideshow parts to " + uri, e);
				return;
			} finally {
				slideshow.release(body);
			}
		}
		Intent intent = new Intent(context, SlideshowActivity.class);
		intent.setData(uri);
		context.startActivity(intent);
	}
}
