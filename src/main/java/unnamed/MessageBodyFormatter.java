package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import cn.com.evteria.attachment.Attachment;
import cn.com.evteria.attachment.AttachmentContent;
import cn.com.evteria.attachment.AttachmentList;
import cn.com.evteria.walisms.provider.ProviderContracts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Helpers of the compose and conversation screens for message text, recipients and MMS
 * attachments.
 */
public class MessageBodyFormatter {
	/** Receives the resized picture of startUriTask, or null when it could not be made. */
	public interface Callback {
		void onResourceReady(Resource resource);
	}

	private static final Uri CANONICAL_ADDRESS_URI = Uri.parse("content://mms-sms/canonical-address");
	private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations?simple=true");

	/** Picture bounds and JPEG quality for pictures sent by MMS. */
	private static final int MAX_IMAGE_WIDTH = 640;
	private static final int MAX_IMAGE_HEIGHT = 480;
	private static final int IMAGE_QUALITY = 80;
	/** Room the message headers and the SMIL part need beside a picture. */
	private static final int MESSAGE_OVERHEAD = 5000;

	/** MMS address type of a recipient ("To"). */
	private static final int ADDRESS_TYPE_TO = 151;

	// Recipient id -> address, as read from the canonical addresses.
	private static final HashMap<Long, String> addressCache = new HashMap<Long, String>();

	private MessageBodyFormatter() {
	}

	/**
	 * Decodes text stored in its charset, e.g. a subject or a thread snippet with its "_cs"
	 * column. Null stays null.
	 */
	public static String decodeSubject(String text, int charset) {
		if (text == null) {
			return null;
		}
		return new DataBlock(charset, ContactInfo.getBytes(text)).getString();
	}

	/**
	 * The addresses of a space separated list of recipient ids, again separated by spaces, in the
	 * same order. An id not known yet is read from the canonical addresses only when canBlock is
	 * true; otherwise the id itself stands in for it.
	 */
	public static String format(Context context, String recipientIds, boolean canBlock) {
		if (TextUtils.isEmpty(recipientIds)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String token : recipientIds.trim().split(" +")) {
			String address = null;
			try {
				long id = Long.parseLong(token);
				synchronized (addressCache) {
					address = addressCache.get(id);
				}
				if (address == null && canBlock) {
					address = queryAddress(context, id);
				}
			} catch (NumberFormatException e) {
				address = null;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(address != null ? address : token);
		}
		return sb.toString();
	}

	private static String queryAddress(Context context, long id) {
		String address = null;
		Cursor cursor = context.getContentResolver().query(
				ContentUris.withAppendedId(CANONICAL_ADDRESS_URI, id), new String[] { "address" }, null,
				null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					address = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		if (address != null) {
			synchronized (addressCache) {
				addressCache.put(id, address);
			}
		}
		return address;
	}

	/**
	 * The recipients of a thread separated by spaces, or null for an unknown thread.
	 */
	public static String getThreadAddress(Context context, long threadId) {
		String ids = null;
		Cursor cursor = context.getContentResolver().query(THREADS_URI,
				new String[] { "recipient_ids" }, "_id=?", new String[] { String.valueOf(threadId) }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					ids = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return ids == null ? null : format(context, ids, true);
	}

	public static void showErrorDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	/** Lets the user pick a picture; the result comes back under requestCode. */
	public static void openPicker(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Stores a camera picture as a JPEG part of the MMS at messageUri and returns the part's URI.
	 */
	public static Uri saveBitmap(Context context, Uri messageUri, Bitmap bitmap) throws HttpException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, os);
		Resource part = newImagePart(os.toByteArray());
		return ContactInfo.getInstance(context).insertPart(part, ContentUris.parseId(messageUri));
	}

	private static Resource newImagePart(byte[] jpeg) {
		Resource part = new Resource();
		String contentId = "Image" + System.currentTimeMillis();
		part.setContentType("image/jpeg".getBytes());
		part.setPath((contentId + ".jpg").getBytes());
		part.setTag(contentId.getBytes());
		part.setData(jpeg);
		return part;
	}

	/**
	 * Shrinks the picture at uri on a worker thread until it fits the MMS size limit, and hands
	 * the JPEG part (or null) to the callback on the handler's thread.
	 */
	public static void startUriTask(final Context context, final Uri uri, final Handler handler,
			final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Resource part = resizeImage(context, uri,
						AttachmentList.MAX_MESSAGE_SIZE - MESSAGE_OVERHEAD);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResourceReady(part);
					}
				});
			}
		}).start();
	}

	private static Resource resizeImage(Context context, Uri uri, int maxBytes) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			// Halving the sample until the picture fits the bounds, e.g. 2592x1944 gives 4.
			int scale = 1;
			while (bounds.outWidth / scale > MAX_IMAGE_WIDTH || bounds.outHeight / scale > MAX_IMAGE_HEIGHT) {
				scale *= 2;
			}
			int quality = IMAGE_QUALITY;
			while (true) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				in = context.getContentResolver().openInputStream(uri);
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
				if (bitmap == null) {
					return null;
				}
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
				bitmap.recycle();
				if (os.size() <= maxBytes) {
					return newImagePart(os.toByteArray());
				}
				// Too large: lower the quality first, then the size.
				if (quality > 50) {
					quality -= 15;
				} else {
					scale *= 2;
				}
				if (bounds.outWidth / scale == 0 || bounds.outHeight / scale == 0) {
					return null;
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the send request's headers (recipients, subject, date) and the slideshow's parts to
	 * the stored MMS at uri, so the stored draft is what will be sent.
	 */
	public static void prepareMms(Uri uri, ContactInfo persister, AttachmentList slides,
			AttachmentCallback params) {
		Context context = slides.getContext();
		ContentValues values = new ContentValues(3);
		DataBlock subject = params.getLabel();
		if (subject != null) {
			values.put("sub", subject.getString());
			values.put("sub_cs", Integer.valueOf(subject.getCharacterSet()));
		}
		values.put("date", Long.valueOf(params.getStamp()));
		context.getContentResolver().update(uri, values, null, null);

		Uri addrUri = Uri.parse("content://mms/" + ContentUris.parseId(uri) + "/addr");
		context.getContentResolver().delete(addrUri, "type=?",
				new String[] { String.valueOf(ADDRESS_TYPE_TO) });
		DataBlock[] to = params.getTo();
		if (to != null) {
			for (DataBlock recipient : to) {
				ContentValues addr = new ContentValues(3);
				addr.put("address", recipient.getString());
				addr.put("charset", Integer.valueOf(recipient.getCharacterSet()));
				addr.put("type", Integer.valueOf(ADDRESS_TYPE_TO));
				context.getContentResolver().insert(addrUri, addr);
			}
		}

		FileRegistry body = slides.acquire();
		try {
			persister.updateParts(uri, body);
		} catch (HttpException e) {
			Log.e("MessageBodyFormatter", "Unable to save message parts to " + uri, e);
			return;
		} finally {
			slides.release(body);
		}
	}

	/**
	 * -1 no slide, 0 text only, 1 a picture, 2 a video, 3 a sound, 4 a slideshow (several slides,
	 * or a sound with a picture).
	 */
	public static int getAttachmentType(AttachmentList slides) {
		if (slides == null || slides.size() == 0) {
			return -1;
		}
		if (slides.size() > 1) {
			return 4;
		}
		Attachment slide = slides.get(0);
		if (slide.hasVideo()) {
			return 2;
		}
		if (slide.hasAudio() && slide.hasImage()) {
			return 4;
		}
		if (slide.hasAudio()) {
			return 3;
		}
		if (slide.hasImage()) {
			return 1;
		}
		return 0;
	}

	/**
	 * A slideshow without slides gets one slide with an empty text, so the typed text has a
	 * place in it.
	 */
	public static void saveAttachments(Context context, AttachmentList slides) {
		if (slides.size() == 0) {
			Attachment slide = new Attachment();
			slide.add(new AttachmentContent(context, slides.newSrc("text", "txt"), ""));
			slides.add(slide);
		}
	}

	/** Whether the message is stored in a favourites folder. */
	public static boolean isFavorited(Context context, long messageId) {
		Cursor cursor = context.getContentResolver().query(
				ProviderContracts.FavoriteSmsColumns.CONTENT_URI, new String[] { "_id" }, "msg_id=?",
				new String[] { String.valueOf(messageId) }, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Whether the message can be looked up in the favourites: some favourites folder exists.
	 */
	public static boolean canFavorite(Context context, long messageId) {
		Cursor cursor = context.getContentResolver().query(
				ProviderContracts.FavoriteFolderColumns.CONTENT_URI, new String[] { "_id" }, null, null,
				null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Time of day for today, month and day this year, the full date otherwise.
	 */
	public static String formatTimeStamp(Context context, long when) {
		android.text.format.Time then = new android.text.format.Time();
		then.set(when);
		android.text.format.Time now = new android.text.format.Time();
		now.setToNow();
		int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;
		if (then.year != now.year) {
			flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		} else if (then.yearDay != now.yearDay) {
			flags |= DateUtils.FORMAT_SHOW_DATE;
		} else {
			flags |= DateUtils.FORMAT_SHOW_TIME;
		}
		return DateUtils.formatDateTime(context, when, flags);
	}
}
