/*
 * Caches the set of message thread ids that currently have a draft, from the draft content URI,
 * and tells listeners when a thread gains or loses one. init must be called before getInstance,
 * which otherwise returns null. The constructor starts a background reload and registers a content
 * observer on the draft URI. updateDraftState lets callers change the set directly. The
 * synchronized methods share one lock, so reloads, updates and queries never overlap.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class ThreadDraftCache
{
	public interface DraftListener
	{
		void onDraftChanged(long threadId, boolean hasDraft);
	}

	private static ThreadDraftCache instance;
	public static final Uri DRAFT_URI;
	private static final String[] THREAD_ID_PROJECTION;
	private HashSet<Long> draftThreadIds;
	private final HashSet<DraftListener> listeners;
	private final Context context;
	long lastUpdateTime;

	static
	{
		DRAFT_URI = Uri.parse("content://mms-sms/draft");
		THREAD_ID_PROJECTION = new String[] { "thread_id" };
	}

	private ThreadDraftCache(final Context context)
	{
		this.draftThreadIds = new HashSet<Long>(4);
		this.listeners = new HashSet<DraftListener>(1);
		this.context = context;
		this.lastUpdateTime = System.currentTimeMillis();
		this.startReloadThread();
		final ContentResolver resolver = context.getContentResolver();
		final ContactObserver2 observer = new ContactObserver2(this, new Handler());
		resolver.registerContentObserver(ThreadDraftCache.DRAFT_URI, true, observer);
	}

	public static void init(final Context context)
	{
		ThreadDraftCache.instance = new ThreadDraftCache(context);
	}

	public static ThreadDraftCache getInstance()
	{
		return ThreadDraftCache.instance;
	}

	/**
	 * Builds a new set from the provider and swaps it in, then works out which ids were added and
	 * which removed against the old set. Listeners get true for each added id and false for each
	 * removed id. For example, old {1, 2} and new {2, 3} report 3 as true and 1 as false.
	 * Callbacks run while the lock is held.
	 */
	final synchronized void reloadDraftThreads()
	{
		final HashSet<Long> oldList = this.draftThreadIds;
		final HashSet<Long> newList = new HashSet<Long>(oldList.size());
		final Cursor cursor = this.context.getContentResolver().query(DRAFT_URI, THREAD_ID_PROJECTION, null, null, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{
						newList.add(cursor.getLong(0));
						cursor.moveToNext();
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}
		this.draftThreadIds = newList;
		// The set differences are computed only when someone is listening.
		if (this.listeners.size() >= 1)
		{
			final Set<Long> addedThreads = new HashSet<Long>(newList);
			addedThreads.removeAll(oldList);
			final Set<Long> removedThreads = new HashSet<Long>(oldList);
			removedThreads.removeAll(newList);
			for (final DraftListener listener : this.listeners)
			{
				for (final Long threadId : addedThreads)
				{
					listener.onDraftChanged(threadId, true);
				}
				for (final Long threadId : removedThreads)
				{
					listener.onDraftChanged(threadId, false);
				}
			}
		}
	}

	public void startReloadThread()
	{
		final Thread thread = new Thread(new RefreshTask(this));
		thread.start();
	}

	public synchronized void updateDraftState(final long threadId, final boolean hasDraft)
	{
		// Ids of zero or below are passed straight to the listeners without changing the set.
		if (threadId <= 0L)
		{
			for (final DraftListener listener : this.listeners)
			{
				listener.onDraftChanged(threadId, hasDraft);
			}
		}
		else if (hasDraft ? this.draftThreadIds.add(threadId) : this.draftThreadIds.remove(threadId))
		{
			// Reached only when the add or remove actually changed the set. Marking a thread that
			// already has a draft as having one therefore sends no callback.
			for (final DraftListener listener : this.listeners)
			{
				listener.onDraftChanged(threadId, hasDraft);
			}
		}
	}

	public synchronized void addListener(final DraftListener listener)
	{
		this.listeners.add(listener);
	}

	public synchronized boolean hasDraft(final long threadId)
	{
		return this.draftThreadIds.contains(threadId);
	}

	public synchronized void removeListener(final DraftListener listener)
	{
		this.listeners.remove(listener);
	}
}
