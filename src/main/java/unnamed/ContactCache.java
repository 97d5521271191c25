/*
 * Keeps one process-wide contact cache. Two loaders join contact names with phone rows from the
 * system contacts provider and append MediaInfo records. query() reads a provider table of logged
 * contacts sorted by section and can also derive first-letter sections with their row counts.
 * Loads are ContactSaveTask jobs queued on a RequestScheduler, listeners hear of start and finish,
 * and the loading and paused flags make refresh() and RefreshHandler hold reloads back. getNames()
 * and getSectionCounts() return null until a query(…, false) call has completed.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

import cn.com.evteria.walisms.provider.ProviderContracts;

public final class ContactCache {
	/**
	 * Root of the newer contacts provider; loadContactsFromData appends the contacts and
	 * data/phones paths to it.
	 */
	private static final Uri BASE_URI = Uri.parse("content://com.android.contacts");

	private static ContactCache instance = null;

	Context context;

	/**
	 * Carries delayed reloads as message 0; release() nulls it and refresh() rebuilds it.
	 */
	RefreshHandler handler;

	private RequestScheduler scheduler;

	/**
	 * Rows per section, parallel to sections, rebuilt by query(…, false).
	 */
	private int[] sectionCounts;

	/**
	 * Distinct first characters of the section column, in sorted order.
	 */
	private String[] sections;

	ArrayList<ContactCache.SyncListener> listeners = new ArrayList(2);

	private int rowCount = 0;

	/**
	 * API level from SdkVersion; above 4 the observer watches the newer data URI instead of the
	 * people URI.
	 */
	int sdkVersion;

	/**
	 * While true, refresh() skips loading and RefreshHandler retries after 30 seconds;
	 * dispatchEnd(false) clears it.
	 */
	boolean loading;

	/**
	 * Set by pause() and cleared by resume(); while it is set, RefreshHandler retries after 60
	 * seconds.
	 */
	private boolean paused;

	private ContentObserver contactObserver;

	private final class ContactRecord {
		public long contactId;

		public String displayName;

		private ContactRecord() {
		}
	}

	/**
	 * Filled by both loaders with one entry per phone row whose contact was found.
	 */
	ArrayList<MediaInfo> records;

	private ContactCache(Context paramContext) {
		this.sdkVersion = 3;
		this.loading = false;
		this.paused = false;

		this.context = paramContext;
		this.sdkVersion = SdkVersion.getLevel();
		this.scheduler = new RequestScheduler(1);
		this.handler = new RefreshHandler();

		String str = "content://contacts/people";
		if (this.sdkVersion > 4) {
			str = "content://com.android.contacts/data";
		}
		// The observer's Handler binds to the calling thread; notifyForDescendants true also
		// reports changes below the watched URI.
		ContentObserver localContentObserver = new ContactObserver(this,
				new Handler());
		paramContext.getContentResolver().registerContentObserver(
				Uri.parse(str), true, localContentObserver);
		this.contactObserver = localContentObserver;
	}

	/**
	 * Scans positions from paramInt1 up to, but not including, paramInt2 for the contact id and
	 * returns the first match or -1. The loaders call it from 0 for every phone row.
	 */
	private int indexOfId(long paramLong, int paramInt1,
			ArrayList<ContactRecord> paramArrayList, int paramInt2) {
		while (paramInt1 < paramInt2) {
			if (paramArrayList.get(paramInt1).contactId == paramLong) {
				return paramInt1;
			}
			paramInt1 += 1;
		}
		return -1;
	}

	public static ContactCache getInstance(Context paramContext) {
		if (instance == null) {
			instance = new ContactCache(paramContext);
		}
		return instance;
	}

	/**
	 * Tells each non-null listener the load finished; false also clears loading, while true leaves
	 * it set.
	 */
	void dispatchEnd(boolean paramBoolean) {
		if (!paramBoolean) {
			this.loading = false;
		}

		if (this.listeners != null) {

			for (SyncListener localSyncListener : this.listeners) {

				if (localSyncListener != null) {
					localSyncListener.onSyncFinished();
				}
			}
		}
	}

	/**
	 * Deletes every row of the logged-contacts table, since the selection "1" is always true; the
	 * flag is not read and exceptions are swallowed.
	 */
	void clearSmsCache(boolean paramBoolean) {
		ContentResolver localContentResolver = this.context
				.getContentResolver();
		try {
			localContentResolver.delete(
					ProviderContracts.LogContactsColumns.CONTENT_URI, "1", null);
		} catch (Exception localException1) {

		}
	}

	private void dispatchStart() {

		if (this.listeners != null) {

			for (SyncListener localSyncListener : this.listeners) {

				if (localSyncListener != null) {
					localSyncListener.onSyncStarted();
				}
			}
		}

	}

	/**
	 * Queues a load with no listener and flags true and false, as refresh() and RefreshHandler
	 * use.
	 */
	private void loadNow() {
		scheduleLoad(null, true, false);
	}

	/**
	 * Joins old-provider people with their phones. People with a number are read into a list
	 * sorted by id, then one phones query selects rows of those ids. Each phone row whose person
	 * is found adds a MediaInfo.
	 */
	final void loadContactsFromPeople() {
		String[] arrayOfString1 = { "display_name", // 0
				"_id", // 1
		};
		Uri localUri1 = Uri.parse("content://contacts/people");
		String[] arrayOfString2 = { "type", // 0
				"number", // 1
				"person" };

		Cursor localCursor1 = null;
		Cursor localCursor2 = null;
		HashMap localHashMap = new HashMap(256);

		try {
			ContentResolver localContentResolver = this.context
					.getContentResolver();
			localCursor1 = localContentResolver.query(localUri1,
					arrayOfString1, "number is not null", null, "_id asc");
			if (localCursor1 == null) {
				return;
			}
			ArrayList<ContactRecord> localArrayList;
			// With no people the list stays null and the method returns without touching records.
			if (localCursor1.getCount() > 0) {
				localArrayList = new ArrayList(256);
				while (localCursor1.moveToNext()) {
					ContactRecord localRecord = new ContactRecord();
					localRecord.displayName = localCursor1.getString(0);
					localRecord.contactId = localCursor1.getLong(1);
					localArrayList.add(localRecord);
				}
			} else {
				localArrayList = null;
			}
			localCursor1.close();
			localCursor1 = null;
			if (localArrayList == null) {
				return;
			}
			int k = localArrayList.size();
			StringBuilder localStringBuilder = new StringBuilder(256);
			// For ids 3, 7 and 12 this builds "person in(3,7,12)"; no comma follows the last id.
			localStringBuilder.append("person in(");
			int j = 0;
			while (j < k) {
				localStringBuilder
						.append(((ContactRecord) localArrayList.get(j)).contactId);
				if (j != k - 1) {
					localStringBuilder.append(',');
				}
				j += 1;
			}
			localStringBuilder.append(")");

			Uri localUri2 = Uri.parse("content://contacts/phones");

			localCursor2 = localContentResolver.query(localUri2,
					arrayOfString2, localStringBuilder.toString(), null,
					"person asc");
			if (localCursor2 != null) {

				while (localCursor2.moveToNext()) {

					String str = localCursor2.getString(1);
					long l = localCursor2.getLong(2);
					if (str == null) {
						continue;
					}
					int m = str.hashCode();
					int n;
					// numbers sharing a hash get an increasing occurrence index
					if (!localHashMap.containsKey(Integer.valueOf(m))) {
						n = 0;
					} else {
						n = 1 + ((Integer) localHashMap.get(Integer.valueOf(m)))
								.intValue();
					}
					// A phone whose person is not listed is skipped before its count is stored, so
					// it does not advance later indexes.
					int i = indexOfId(l, 0, localArrayList, k);
					if (i == -1) {
						continue;
					}
					// Example: three rows with the same number get flags 0, 1 and 2 in cursor
					// order.
					localHashMap.put(Integer.valueOf(m), Integer.valueOf(n));
					MediaInfo localMediaInfo = new MediaInfo();
					// The record reuses fields: url gets the name, label the number, size the type
					// column, timestamp the person id and flags the occurrence index.
					localMediaInfo.url = ((ContactRecord) localArrayList.get(i)).displayName;
					localMediaInfo.label = str;
					localMediaInfo.size = localCursor2.getInt(0);
					localMediaInfo.timestamp = l;
					localMediaInfo.flags = n;
					records.add(localMediaInfo);
				}
				localCursor2.close();
				localCursor2 = null;
			}
			localArrayList.clear();
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			if (localCursor1 != null) {
				localCursor1.close();
			}
			if (localCursor2 != null) {
				localCursor2.close();
			}
			if (localHashMap != null) {
				localHashMap.clear();
			}
		}
		return;
	}

	/**
	 * Same join for the newer provider: contacts with has_phone_number=1, then rows of data/phones
	 * matched by contact_id. The number comes from data1 and the type from data2.
	 */
	final void loadContactsFromData() {

		Uri localUri1 = Uri.withAppendedPath(BASE_URI, "contacts");
		Uri localUri2 = Uri.withAppendedPath(
				Uri.withAppendedPath(BASE_URI, "data"), "phones");
		Cursor localCursor1 = null;
		Cursor localCursor2 = null;
		HashMap localHashMap = new HashMap(256);
		try {
			ContentResolver localContentResolver = this.context
					.getContentResolver();
			String[] arrayOfString1 = { "display_name", // 0
					"_id", // 1
			};
			localCursor1 = localContentResolver.query(localUri1,
					arrayOfString1, "has_phone_number=1", null, "_id asc");

			if (localCursor1 == null) {

				return;
			}

			if (localCursor1.getCount() > 0) {
				ArrayList<ContactRecord> localArrayList = new ArrayList(256);
				while (localCursor1.moveToNext()) {
					ContactRecord localRecord = new ContactRecord();
					localRecord.displayName = localCursor1.getString(0);
					localRecord.contactId = localCursor1.getLong(1);
					localArrayList.add(localRecord);
				}
				localCursor1.close();
				localCursor1 = null;
				int k = localArrayList.size();
				int m = 0;

				String localObject1 = null;
				StringBuilder localStringBuilder = new StringBuilder(256);
				localStringBuilder.append("contact_id in(");
				int j = 0;
				while (j < k) {
					localStringBuilder
							.append(((ContactRecord) localArrayList.get(j)).contactId);
					if (j != k - 1) {
						localStringBuilder.append(',');
					}
					j += 1;
				}

				// Rows of the 'com.evteria.WaliTalk' account type are excluded. The null test is
				// needed because in SQL, <> alone is never true for a null account_type.
				localStringBuilder
						.append(") and (account_type <>'com.evteria.WaliTalk' or account_type is null)");

				// The condition tests a string literal, so the mimetype clause is always appended,
				// keeping phone and group-membership rows.
				if ("vnd.android.cursor.item/phone_v2" != null) {
					localStringBuilder
							.append(" and (mimetype = '")
							.append("vnd.android.cursor.item/phone_v2")
							.append("' or mimetype='vnd.android.cursor.item/group_membership')");
				}

				localCursor2 = localContentResolver.query(localUri2,
						new String[] { "data1", "data2", "contact_id" },
						localStringBuilder.toString(), null, null);

				// fall back to all phone rows when the filtered query finds nothing
				if ((localCursor2 != null) && (localCursor2.getCount() == 0)) {
					localCursor2.close();
					localCursor2 = null;
					// Rows from this unfiltered query are still matched against the contact list,
					// so phones of unlisted contacts are dropped.
					localCursor2 = localContentResolver.query(localUri2,
							new String[] { "data1", "data2", "contact_id" },
							null, null, null);
				}

				if (localCursor2 == null) {
					localArrayList.clear();
					return;
				}

				while (localCursor2.moveToNext()) {
					localObject1 = localCursor2.getString(0);
					if (localObject1 == null) {
						continue;
					}
					m = ((String) localObject1).hashCode();
					long l = localCursor2.getLong(2);
					int n;
					if (!localHashMap.containsKey(Integer.valueOf(m))) {
						n = 0;
					} else {
						n = 1 + ((Integer) localHashMap.get(Integer.valueOf(m)))
								.intValue();
					}

					int i1 = indexOfId(l, 0, localArrayList, k);
					if (i1 == -1) {
						continue;
					}
					localHashMap.put(Integer.valueOf(m), Integer.valueOf(n));
					MediaInfo localMediaInfo = new MediaInfo();
					localMediaInfo.url = ((ContactRecord) localArrayList
							.get(i1)).displayName;
					localMediaInfo.label = ((String) localObject1);
					localMediaInfo.size = ((int) localCursor2.getInt(1));
					localMediaInfo.timestamp = l;
					localMediaInfo.flags = n;
					records.add(localMediaInfo);
				}
				localCursor2.close();
				localObject1 = null;
				localCursor2 = null;
				localArrayList.clear();
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			if (localCursor1 != null) {
				localCursor1.close();
			}
			if (localCursor2 != null) {
				localCursor2.close();
			}
			if (localHashMap != null) {
				localHashMap.clear();
			}
		}
	}

	/**
	 * Returns logged-contact rows for the caller's projection, selection and arguments, sorted by
	 * section. When paramBoolean is false, a second section-only query with the same selection
	 * recomputes rowCount, sections and sectionCounts; true keeps the previous values.
	 */
	public Cursor query(String[] paramArrayOfString1, String paramString,
			String[] paramArrayOfString2, boolean paramBoolean) {
		Cursor localCursor = this.context.getContentResolver().query(
				ProviderContracts.LogContactsColumns.CONTENT_URI,
				paramArrayOfString1, paramString, paramArrayOfString2,
				"section ASC");
		if (!paramBoolean) {
			this.rowCount = 0;
			Cursor localCursor2 = this.context.getContentResolver().query(
					ProviderContracts.LogContactsColumns.CONTENT_URI,
					new String[] { "section" }, paramString, paramArrayOfString2,
					"section ASC");

			try {
				this.rowCount = localCursor2.getCount();
				ArrayList localArrayList1 = new ArrayList(27);
				ArrayList localArrayList2 = new ArrayList(27);
				int i = 0;
				int j = 0;
				int k = 0;
				// group rows by the first letter of their section
				while (k < this.rowCount) {
					localCursor2.moveToNext();
					// A null or empty section value throws here, and the catch then keeps the
					// previous sections and sectionCounts.
					String str = localCursor2.getString(0).substring(0, 1);
					// Example: sections Al, Am, Bo give letters A, B and counts 2, 1. A new letter
					// flushes the running count i of the previous one, and the ascending sort
					// keeps equal letters together.
					if (localArrayList1.contains(str)) {
						i += 1;
					} else {
						localArrayList1.add(str);
						if (j > 0) {
							localArrayList2.add(Integer.valueOf(i));
						}
						i = 1;
						j += 1;
					}
					k += 1;
				}
				// Flushes the last letter's count; with no rows both arrays are rebuilt empty.
				if (this.rowCount > 0) {
					localArrayList2.add(Integer.valueOf(i));
				}
				if (this.sectionCounts != null) {
					this.sectionCounts = null;

				}
				this.sectionCounts = new int[localArrayList2.size()];
				int m = 0;
				while (m < localArrayList2.size()) {
					this.sectionCounts[m] = ((Integer) localArrayList2.get(m))
							.intValue();
					m += 1;
				}
				if (this.sections != null) {
					this.sections = null;
				}
				sections = new String[localArrayList1.size()];
				int n = 0;
				while (n < localArrayList1.size()) {
					sections[n] = ((String) localArrayList1.get(n));
					n += 1;
				}
			} catch (Exception localException) {
			} finally {
				if (localCursor2 != null)
					localCursor2.close();
			}
		}
		return localCursor;
	}

	public void pause() {
		this.paused = true;
	}

	public void removeListener(SyncListener paramListener) {
		if (listeners == null) {
			listeners = new ArrayList(2);
		}
		listeners.remove(paramListener);
	}

	/**
	 * Wraps the listener and both flags in a ContactSaveTask and queues it, recreating the
	 * scheduler if release() dropped it.
	 */
	public void scheduleLoad(SyncListener paramSyncListener,
			boolean paramBoolean1, boolean paramBoolean2) {
		ContactSaveTask localContactSaveTask = new ContactSaveTask(this,
				paramSyncListener, paramBoolean1, paramBoolean2);

		if (this.scheduler == null) {
			this.scheduler = new RequestScheduler(1);
		}

		RequestScheduler localRequestScheduler1 = this.scheduler;
		localRequestScheduler1.submit(localContactSaveTask);
	}

	public void resume() {
		this.paused = false;
	}

	public void addListener(ContactCache.SyncListener paramSyncListener) {
		if (listeners == null) {
			listeners = new ArrayList(2);
		}
		if (!listeners.contains(paramSyncListener)) {
			listeners.add(paramSyncListener);
		}
	}

	/**
	 * Cancels queued jobs and drops the handler and observer. The singleton stays set:
	 * scheduleLoad and refresh() rebuild the scheduler and handler, but the observer is not
	 * registered again.
	 */
	public void release() {
		if (scheduler != null) {
			scheduler.cancelAll();
			scheduler = null;
		}
		if (this.handler != null) {
			this.handler = null;
		}
		if (this.contactObserver != null) {
			this.context.getContentResolver().unregisterContentObserver(
					this.contactObserver);
			this.contactObserver = null;
		}
	}

	public void notifyStart() {
		dispatchStart();
	}

	public void clearCache() {
		clearSmsCache(true);
	}

	public boolean isLoading() {
		return this.loading;
	}

	public String[] getNames() {
		return this.sections;
	}

	public int[] getSectionCounts() {
		return this.sectionCounts;
	}

	/**
	 * Cancels any delayed reload waiting as message 0, then loads at once unless a load is already
	 * running.
	 */
	public void refresh() {
		if (this.handler == null) {
			this.handler = new RefreshHandler();
		}
		if (this.handler.hasMessages(0)) {
			this.handler.removeMessages(0);
		}
		if (!this.loading) {
			loadNow();
		}
	}

	public static abstract interface SyncListener {
		public abstract void onSyncStarted();

		public abstract void onSyncFinished();
	}

	/**
	 * Bound to the Looper of the thread that creates it, so reload checks run on that thread.
	 */
	final class RefreshHandler extends Handler {
		RefreshHandler() {
		}

		// postpones the reload while a load is running or the cache is paused
		@Override
		public void handleMessage(Message paramMessage) {
			// Message 0 either reposts itself, 30 seconds later while loading and 60 seconds later
			// while paused, or starts a load; loading is checked first. Other codes are ignored.
			switch (paramMessage.what) {
			case 0:
				if (ContactCache.this.loading) {
					sendEmptyMessageDelayed(0, 30000L);
					return;
				}
				if (ContactCache.this.paused) {
					sendEmptyMessageDelayed(0, 60000L);
					return;
				}
				ContactCache.this.loadNow();
				return;
			default:
				return;
			}
		}
	}

}
