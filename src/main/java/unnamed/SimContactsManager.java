/*
 * Keeps SIM-card contacts in sync and gives indexed access to them, as one shared instance. The
 * constructor registers an observer on the SIM contact URI. Refreshes are submitted to a
 * RequestScheduler as ContactSaveTask2 jobs; while suspended is true, RefreshHandler retries every
 * 30 seconds. queryContacts reads the provider's SIM contact table sorted by section and rebuilds
 * the sections and sectionCounts arrays used for alphabetic indexing. Listeners are told of
 * changes through notifyListeners.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import cn.com.evteria.walisms.provider.ProviderContracts;

public final class SimContactsManager
{
	/**
	 * SIM卡联系人关注事件
	 */
	public interface Listener
	{
		void onChanged();
	}

	public static final Uri ADN_URI;

	/**
	 * Column order matters: lookupName reads index 0 as the number and index 1 as the name.
	 */
	private static final String[] PROJECTION;
	private static SimContactsManager instance;
	Context context;
	private RequestScheduler executor;
	RefreshHandler refreshHandler;
	/**
	 * addListener never adds the same listener twice, and notifyListeners skips null entries.
	 */
	ArrayList<Listener> listeners;
	ArrayList<MediaInfo> contacts;
	/**
	 * Parallel to sections: sectionCounts[i] is the number of rows whose section starts with
	 * sections[i].
	 */
	private int[] sectionCounts;
	private int rowCount;
	private String[] sections;

	/**
	 * While true, requestRefresh does nothing and RefreshHandler keeps postponing;
	 * notifyListeners(false) clears it.
	 */
	boolean suspended;

	static
	{
		ADN_URI = Uri.parse("content://icc/adn");
		PROJECTION = new String[] { "number", "name", "position" };
		instance = null;
	}

	private SimContactsManager(final Context context)
	{
		this.listeners = new ArrayList<Listener>(2);
		this.rowCount = 0;
		this.suspended = false;
		this.context = context;
		this.executor = new RequestScheduler(1);
		this.refreshHandler = new RefreshHandler();
		final ContentResolver resolver = context.getContentResolver();
		// The no-argument Handler binds to the Looper of the thread that creates the manager, so
		// that thread must have a Looper.
		resolver.registerContentObserver(SimContactsManager.ADN_URI, true, new DelayedRefreshObserver(this, new Handler()));
	}

	/**
	 * Only the context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static SimContactsManager getInstance(final Context context)
	{
		if (SimContactsManager.instance == null)
		{
			SimContactsManager.instance = new SimContactsManager(context);
		}
		return SimContactsManager.instance;
	}

	/**
	 * Finds rows whose number ends with the given number through a LIKE pattern with a leading
	 * "%". It then confirms a match by normalizing each stored number with PhoneNumber and
	 * comparing it to the given number without case. On the first match it fills in info.name and
	 * sets info.source to 1; any failure returns info unchanged.
	 */
	public static ContactInfo2 lookupName(final Context context, final ContactInfo2 info, final String number)
	{
		Cursor cursor = null;
		final ContentResolver resolver = context.getContentResolver();
		final StringBuilder buffer = new StringBuilder().append("number").append(" like ?");
		final String selection = buffer.toString();
		final String[] selectionArgs = new String[] { "%" + number };
		try
		{
			cursor = resolver.query(ProviderContracts.SimContactColumns.CONTENT_URI, SimContactsManager.PROJECTION, selection, selectionArgs, (String) null);
			final PhoneNumber phoneNumber = new PhoneNumber();
			if (cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do
				{
					phoneNumber.setNumber(cursor.getString(0));
					if (phoneNumber.getNumber().equalsIgnoreCase(number))
					{
						info.name = cursor.getString(1);
						info.source = 1;
						break;
					}
				}
				while (cursor.moveToNext());
				// The cursor is set to null after closing so that the finally block does not close
				// it a second time.
				cursor.close();
				cursor = null;
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return info;
	}

	/**
	 * Passing false also ends the suspended state; passing true notifies the listeners and leaves
	 * that state as it is.
	 */
	void notifyListeners(final boolean forceNotify)
	{
		if (!forceNotify)
		{
			this.suspended = false;
		}
		if (this.listeners != null)
		{
			for (final Listener listener : this.listeners)
			{
				if (listener != null)
				{
					listener.onChanged();
				}
			}
		}
	}

	void clearSimRecords(final boolean fromUser)
	{
		final ContentResolver resolver = this.context.getContentResolver();
		try
		{
			// "1" is an always-true SQL condition, so every row is deleted; failures are ignored.
			resolver.delete(ProviderContracts.SimContactColumns.CONTENT_URI, "1", null);
		}
		catch (Exception ex)
		{
		}
	}

	private void refresh()
	{
		this.enqueueRefresh(null, true, false);
	}

	/**
	 * Copies each SIM row into contacts as a MediaInfo: the row id goes into timestamp, the name
	 * into url and the number into label. Column indexes are looked up on the first row and then
	 * reused.
	 */
	final void loadContacts()
	{
		Cursor cursor = null;
		try
		{
			cursor = this.context.getContentResolver().query(SimContactsManager.ADN_URI, (String[]) null, (String) null, (String[]) null, (String) null);
			if (cursor != null)
			{
				int idKey = -1;
				int nameKey = -1;
				int numberKey = -1;
				while (cursor.moveToNext())
				{
					if (-1 == idKey)
					{
						idKey = cursor.getColumnIndex("_id");
					}
					if (-1 == nameKey)
					{
						nameKey = cursor.getColumnIndex("name");
					}
					if (-1 == numberKey)
					{
						numberKey = cursor.getColumnIndex("number");
					}
					final MediaInfo info = new MediaInfo();
					info.timestamp = cursor.getLong(idKey);
					info.url = cursor.getString(nameKey);
					info.label = cursor.getString(numberKey);
					this.contacts.add(info);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Returns the sorted cursor, which the caller must close. Unless grouping is disabled, a
	 * second query over the section column rebuilds sections and sectionCounts; errors there are
	 * swallowed and the arrays keep their old values.
	 */
	public Cursor queryContacts(final String[] projection, final String selection, final String[] selectionArgs, final boolean disableSectionGrouping)
	{
		final ContentResolver resolver = this.context.getContentResolver();
		final Cursor cursor = resolver.query(ProviderContracts.SimContactColumns.CONTENT_URI, projection, selection, selectionArgs, "section ASC");
		if (!disableSectionGrouping)
		{
			this.rowCount = 0;
			Cursor sectionCursor = null;
			sectionCursor = resolver.query(ProviderContracts.SimContactColumns.CONTENT_URI, new String[] { "section" }, selection, selectionArgs, "section ASC");
			try
			{
				this.rowCount = sectionCursor.getCount();
				final ArrayList<String> sectionKeys = new ArrayList<String>(27);
				final ArrayList<Integer> counts = new ArrayList<Integer>(27);
				int startIndex = 0;
				int sectionCount = 0;
				for (int i = 0; i < this.rowCount; ++i)
				{
					sectionCursor.moveToNext();
					final String sectionValue = sectionCursor.getString(0);
					final String sectionKey = (sectionValue == null || sectionValue.length() == 0) ? "" : sectionValue.substring(0, 1);
					// Because rows arrive sorted, equal keys are next to each other. For the
					// sections "Amy", "Ann" and "Bob", the trace gives sections ["A", "B"] and
					// counts [2, 1]; each count is written when the next new key appears.
					if (sectionKeys.contains(sectionKey))
					{
						++startIndex;
					}
					else
					{
						sectionKeys.add(sectionKey);
						if (sectionCount > 0)
						{
							counts.add(startIndex);
						}
						startIndex = 1;
						++sectionCount;
					}
				}
				// The last section's count is written here, because no further new key comes to
				// trigger it.
				if (this.rowCount > 0)
				{
					counts.add(startIndex);
				}
				if (this.sectionCounts != null)
				{
					this.sectionCounts = null;
				}
				this.sectionCounts = new int[counts.size()];
				for (int i = 0; i < counts.size(); ++i)
				{
					this.sectionCounts[i] = counts.get(i);
				}
				if (this.sections != null)
				{
					this.sections = null;
				}
				this.sections = new String[sectionKeys.size()];
				for (int i = 0; i < sectionKeys.size(); ++i)
				{
					this.sections[i] = sectionKeys.get(i);
				}
			}
			catch (Exception ex)
			{
			}
			finally
			{
				if (sectionCursor != null)
				{
					sectionCursor.close();
				}
			}
		}
		return cursor;
	}

	public void removeListener(final Listener listener)
	{
		if (this.listeners == null)
		{
			this.listeners = new ArrayList<Listener>(2);
		}
		this.listeners.remove(listener);
	}

	/**
	 * 开始fetch联系人
	 */
	public void enqueueRefresh(final Listener listener, final boolean standby, final boolean unused)
	{
		// Each call submits a new task, even if an earlier refresh is still queued.
		final ContactSaveTask2 contactSaveTask = new ContactSaveTask2(this, listener, standby, unused);
		if (this.executor == null)
		{
			this.executor = new RequestScheduler(1);
		}
		this.executor.submit(contactSaveTask);
	}

	public String[] getSections()
	{
		return this.sections;
	}

	public void addListener(final Listener listener)
	{
		if (this.listeners == null)
		{
			this.listeners = new ArrayList<Listener>(2);
		}
		if (!this.listeners.contains(listener))
		{
			this.listeners.add(listener);
		}
	}

	public int[] getSectionCounts()
	{
		return this.sectionCounts;
	}

	public void requestRefresh()
	{
		// Any delayed refresh still pending is cancelled, so a direct request does not also cause
		// a later duplicate.
		if (this.refreshHandler.hasMessages(0))
		{
			this.refreshHandler.removeMessages(0);
		}
		if (!this.suspended)
		{
			this.refresh();
		}
	}
	/***
	 * 刷新sim卡
	 *
	 */
	final class RefreshHandler extends Handler
	{
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
			case 0:
				if (SimContactsManager.this.suspended)
				{
					// While suspended, message 0 re-posts itself every 30 seconds until the state
					// is cleared, and then it refreshes.
					this.sendEmptyMessageDelayed(0, 30000L);
				}
				else
				{
					SimContactsManager.this.refresh();
				}
				break;
			}
		}
	}
}
