/*
 * Sends one message body to each recipient, writing each message to the outbox first. send
 * validates the thread, body and recipient count, and may append a signature taken from
 * preferences. When the body contains the [WSMS] marker, it resolves a display name for each
 * recipient from personal labels and then from contact logs. Each recipient then gets its own
 * body, an outbox row, sent intents and optional delivery intents, and a multipart send.
 * Throttling pauses briefly after parts accumulate.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.SmsManager;
import cn.com.evteria.walisms.R;

import cn.com.evteria.walisms.provider.MmsPartHelper;
import cn.com.evteria.walisms.provider.ProviderContracts;
import cn.com.evteria.walisms.service.MessageStatusReceiver;
import cn.com.evteria.walisms.service.SmsReceiver;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.signature.PersonalManageActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class SmsSender extends SmsOperation {
	private long messageId;
	private boolean noSignature;
	private CharSequence sentText;

	public SmsSender(Context context, String[] addresses, String body,
			long threadId, int priority) {
		super(context, addresses, body, threadId, priority);
	}

	/**
	 * Tries a nine-argument sendMultipartTextMessage through reflection, with a false flag and
	 * three zeros. A missing method, or any other exception from the reflective call, falls back
	 * to the standard call.
	 */
	private void sendMultipart(SmsManager smsManager, String address,
			ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents) {
		Class<?>[] paramTypes = { String.class, String.class,
				ArrayList.class, ArrayList.class, ArrayList.class,
				boolean.class, int.class, int.class, int.class };
		Object[] paramValues = { address, null, parts,
				sentIntents, deliveryIntents, false, 0, 0, 0 };
		try {
			Method method = smsManager
					.getClass()
					.getMethod("sendMultipartTextMessage", paramTypes);
			method.invoke(smsManager, paramValues);
		} catch (NoSuchMethodException nsme) {
			smsManager.sendMultipartTextMessage(address, null, parts,
					sentIntents, deliveryIntents);
		} catch (Exception e) {
			smsManager.sendMultipartTextMessage(address, null, parts,
					sentIntents, deliveryIntents);
		}
	}

	/**
	 * Links the schedule row whose _id equals messageId to the newly inserted outbox message id.
	 */
	private void updateMessageId(long _id) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("message_id", _id);
		resolver.update(ProviderContracts.ScheduleColumns.CONTENT_URI, values,
				"_id=" + messageId,
				null);
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public void setNoSignature(boolean noSignature) {
		this.noSignature = noSignature;
	}

	public boolean send() {
		if (threadId <= 0) {
			return false;
		}
		// Here address holds the body text and parts lists partCount recipients. An empty body or
		// no recipients stops the send before anything is written.
		if (address == null || address.trim().length() <= 0 || partCount == 0) {
			return false;
		}

		SmsManager smsManager = SmsManager.getDefault();
		if (smsManager == null) {
			return false;
		}

		// sentText keeps the body as it was before any signature is added.
		sentText = address;
		if (!noSignature) {
			PreferenceStore ps = PreferenceStore.getInstance(context
					.getApplicationContext());
			if (ps.getBoolean("attach_signature", false)) {
				// The signature is a space followed by attach_content, then, if a second flag is
				// set, a resource string with no separator. For example, the body hi with content
				// Bob gives hi Bob.
				StringBuilder sb = new StringBuilder(128);
				sb.append(address);
				String attacheContent = ps
						.getString("attach_content");
				if (attacheContent != null) {
					sb.append(' ');
					sb.append(attacheContent);
				}
				if (ps.getBoolean("attach_walisms", false)) {
					sb.append(context.getResources().getString(
							R.string.attach_walisms));
				}
				address = sb.toString();
			}
		}

		HashMap<String, String> nameMap = null;

		// Name lookups run once for all recipients, before any message is sent.
		boolean isPersonal = address.contains("[WSMS]");
		if (isPersonal) {
			nameMap = new HashMap<String, String>(128);
			ContentResolver resolver = context.getContentResolver();
			StringBuilder where = new StringBuilder(128);
			ArrayList<String> whereArgs = new ArrayList<String>();
			// Builds address=? or address=? with one bound argument per recipient, so recipient
			// values are not spliced into the SQL.
			for (int ADc = 0; ADc < partCount; ADc++) {
				if (ADc > 0) {
					where.append(" or ");
				}
				where.append("address");
				where.append("=?");
				whereArgs.add(parts[ADc]);
			}
			Cursor cursor = resolver.query(
					ProviderContracts.PersonalLabelColumns.CONTENT_URI,
					PersonalManageActivity.addressNameColumns,
					where.toString(),
					whereArgs.toArray(new String[whereArgs.size()]), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String key = cursor.getString(0);
					String value = cursor.getString(1);
					// A label with a null name maps to an empty string. It still counts as found,
					// so that recipient is skipped by the contact lookup below.
					if (value != null) {
						nameMap.put(key, value);
					} else {
						nameMap.put(key, "");
					}
				}
				cursor.close();
			}

			where.delete(0, where.length());
			whereArgs.clear();
			int ANc = 0;
			// Recipients with no label are looked up in the contact log, where stored numbers are
			// compared with spaces, parentheses and hyphens removed. For example, (555) 123-4567
			// matches 5551234567.
			for (int ADc = 0; ADc < partCount; ADc++) {
				String recipient = parts[ADc];
				if (!nameMap.containsKey(recipient)) {
					if (ANc > 0) {
						where.append(" or ");
					}
					where.append("REPLACE(REPLACE(REPLACE(REPLACE(numbers, ' ', ''), '(', ''), ')', ''), '-', '')");
					where.append("=?");
					ANc++;
					whereArgs.add(recipient);
				}
			}

			if (where.length() > 0) {
				cursor = resolver
						.query(ProviderContracts.LogContactsColumns.CONTENT_URI,
								PersonalManageActivity.nameNumberColumns,
								where.toString(),
								whereArgs.toArray(new String[whereArgs.size()]),
								null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String value = cursor.getString(0);
						String recipient = NumberNormalizer.normalize(cursor
								.getString(1));
						if (value != null) {
							nameMap.put(recipient, value);
						} else {
							nameMap.put(recipient, "");
						}
					}
					cursor.close();
				}
			}
		}

		// Two device models, one of them only at version 15, are routed to the reflective send.
		boolean needSplit = false;
		String modelName = DeviceInfo.getModel();
		if (15 == version
				&& modelName.equalsIgnoreCase("GT-I9100")) {
			needSplit = true;
		} else if (modelName.equalsIgnoreCase("SGH-I777")) {
			needSplit = true;
		}
		String modemRecipientStr = "10086;10000;10010;1232195501;"
				+ "95508;95526;95527;95528;95533;" + "95555;95558;95559;95561;"
				+ "95566;95568;95577;95588;95593;" + "95595;95599;96198;96588;";

		int wccNum = 0;
		for (int recipientIndex = 0; recipientIndex < partCount; recipientIndex++) {
			String recipient = parts[recipientIndex];
			String messageBody = null;
			// Recipients found in the semicolon list, or starting with 106, get sentText: no
			// signature, and any marker left in place. Wrapping both sides in semicolons means
			// only whole entries match, so 1008 does not match 10086.
			if ((";" + modemRecipientStr).indexOf(";" + recipient + ";") != -1
					|| recipient.startsWith("106")) {
				messageBody = sentText.toString();
			} else if (isPersonal) {
				String name = nameMap.get(recipient);
				// Without a usable name the marker is simply removed. For example, Hi [WSMS]!
				// becomes Hi ! or Hi Ann!.
				if (name == null || name.trim().length() == 0) {
					messageBody = address.replace("[WSMS]", "");
				} else {
					messageBody = address.replace("[WSMS]", name);
				}
			} else {
				messageBody = address;
			}

			Uri messageUri = null;
			recipient = NumberNormalizer.normalize(recipient);
			// A database failure leaves messageUri null, but the message is still sent. The
			// schedule link is written only when messageId was set.
			try {
				messageUri = insertOutbox(context.getContentResolver(),
						recipient, messageBody, null, timestamp, replyPathPresent,
						threadId);
				if (messageId > 0 && messageUri != null) {
					updateMessageId(ContentUris.parseId(messageUri));
				}
			} catch (SQLiteException e) {
			}
			// When the inherited status is 1, a media part is also stored for this message.
			if (1 == status) {
				MmsPartHelper.insertMediaPartForUri(context, messageUri,
						threadId, sender, text, 2, 1);
			}

			ArrayList<String> messages = smsManager.divideMessage(messageBody);
			int numParts = messages.size();
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(
					numParts);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(
					numParts);
			// Every part gets a sent broadcast carrying the message URI. Since action, data and
			// request code match, the parts of one message share the same PendingIntent. Delivery
			// intents are added only when replyPathPresent is true; otherwise an empty list is
			// passed.
			for (int i = 0; i < numParts; i++) {
				if (replyPathPresent) {
					deliveryIntents
							.add(PendingIntent
									.getBroadcast(
											context,
											0,
											new Intent(
													"cn.com.evteria.walisms.service.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED",
													messageUri)
													.setClass(
															context,
															MessageStatusReceiver.class),
											0));
				}
				PendingIntent sendListener = PendingIntent
						.getBroadcast(context, 0, new Intent(
								"com.android.mms.transaction.MESSAGE_SENT", messageUri)
								.setClass(context, SmsReceiver.class), 0);
				sentIntents.add(sendListener);
			}
			if (needSplit) {
				sendMultipart(smsManager, recipient, messages, sentIntents,
						deliveryIntents);
			} else {
				smsManager.sendMultipartTextMessage(recipient, null,
						messages, sentIntents, deliveryIntents);
			}

			// Parts are counted across recipients, with a 150 ms pause once five or more have
			// built up. For example, with parts 2, 2 and 1, the pause comes after the third
			// recipient, and then the count restarts.
			wccNum += numParts;
			if (wccNum >= 5) {
				wccNum = 0;
				try {
					Thread.sleep(150);
				} catch (Exception e) {
				}
			}
		}
		// True means every recipient was attempted. Individual send results arrive later through
		// the sent intents.
		return true;
	}
}
