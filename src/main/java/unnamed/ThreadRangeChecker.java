package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evteria.walisms.transaction.TransactionService;

/**
 * Sends an MMS that is stored as a draft: the draft row is stamped with the thread and the time,
 * moved to the outbox and handed to the TransactionService as a send transaction (type 2).
 */
public class ThreadRangeChecker implements RangeChecker {
	private static final Uri OUTBOX_URI = Uri.parse("content://mms/outbox");

	/** TransactionService type of a send request; 0 and 1 are the download types. */
	private static final int SEND_TRANSACTION = 2;

	private final Context context;
	private final Uri messageUri;

	/**
	 * The third argument is the caller's layout mode; sending does not depend on it.
	 */
	public ThreadRangeChecker(Context context, Uri messageUri, int mode) {
		this.context = context;
		this.messageUri = messageUri;
	}

	/**
	 * A message that is no longer stored is not taken. Otherwise it is queued in the outbox and
	 * the service is started.
	 */
	@Override
	public boolean test(long threadId) throws Exception {
		if (messageUri == null) {
			return false;
		}
		ContentValues values = new ContentValues(2);
		values.put("thread_id", Long.valueOf(threadId));
		values.put("date", Long.valueOf(System.currentTimeMillis() / 1000L));
		if (context.getContentResolver().update(messageUri, values, null, null) <= 0) {
			return false;
		}
		Uri sendUri = ContactInfo.getInstance(context).moveTo(messageUri, OUTBOX_URI);

		Intent intent = new Intent(context, TransactionService.class);
		intent.putExtra("uri", sendUri.toString());
		intent.putExtra("type", SEND_TRANSACTION);
		context.startService(intent);
		return true;
	}
}
