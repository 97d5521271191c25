/*
 * Keeps one process-wide dispatcher holding a priority-ordered listener list per numeric event
 * type and calls those listeners in turn on dispatch. Listeners run on the dispatching thread
 * while that type's list is locked, and types outside 0 to typeCount-1 are ignored.
 */
package unnamed;

import java.util.ArrayList;

/**
 * 
 * 消息派发
 *
 */
public class EventDispatcher {

	/**
	 * Each TYPE constant takes the next value, so TYPE_0 to TYPE_7 are 0 to 7 and typeCount ends
	 * at 8; the lists are sized from it on first getInstance.
	 */
	public static int typeCount = 0;
	public static final int TYPE_0 = typeCount++;
	public static final int TYPE_1 = typeCount++;
	public static final int TYPE_2 = typeCount++;
	public static final int TYPE_3 = typeCount++;
	public static final int TYPE_4 = typeCount++;
	public static final int TYPE_5 = typeCount++;
	public static final int TYPE_6 = typeCount++;
	public static final int TYPE_7 = typeCount++;

	public static interface DispatchListener {
		public int handle(int type, Object tag, Object obj);
	}

	private static EventDispatcher instance;
	private ArrayList<ArrayList<ListenerEntry>> lists;

	private static class ListenerEntry {
		public int priority;
		public DispatchListener listener;

		public ListenerEntry(DispatchListener listener, int priority) {
			this.priority = priority;
			this.listener = listener;
		}
	}

	private EventDispatcher() {
		lists = new ArrayList<ArrayList<EventDispatcher.ListenerEntry>>(
				typeCount);

		for (int i = 0; i < typeCount; i++) {
			lists.add(new ArrayList<EventDispatcher.ListenerEntry>());
		}
	}

	public static synchronized EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}

		return instance;
	}

	private static boolean insertListener(ArrayList<ListenerEntry> list,
			DispatchListener listener, int priority) {
		int position = list.size();

		// Rejects a listener already present; otherwise position ends as the count of
		// higher-priority entries, keeping descending order with new entries ahead of equal ones:
		// adding 3 to [5, 3, 1] gives [5, 3new, 3, 1].
		for (int i = position - 1; i >= 0; i--) {
			ListenerEntry entry = list.get(i);

			if (entry.listener == listener) {
				return false;
			}

			if (priority >= entry.priority) {
				position--;
			}
		}

		list.add(position, new ListenerEntry(listener, priority));
		return true;
	}

	/**
	 * 
	 * @param type
	 *            消息类型
	 * @return 如果监听器都返回1，最后返回1。如果中间任何一个返回2，最后也返回2。
	 * 
	 */
	public int dispatch(int type, Object tag, Object obj) {
		int ret = 0;

		if (type > -1 && type < typeCount) {
			ArrayList<ListenerEntry> list = lists.get(type);

			synchronized (list) {
				if (!list.isEmpty()) {
					// Walks from the end, so lower priorities run first; stops when a listener
					// returns 2, returns the last value otherwise, and 0 with no listeners.
					for (int i = list.size() - 1; ret != 2 && i >= 0; i--) {
						ret = list.get(i).listener.handle(type, tag, obj);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 向事件派发器添加一个监听器
	 * 
	 * @param priority
	 *            优先级
	 */
	public boolean addListener(int type, DispatchListener listener,
			int priority) {
		boolean added = false;

		if (type > -1 && type < typeCount) {
			ArrayList<ListenerEntry> list = lists.get(type);

			synchronized (list) {
				added = insertListener(list, listener, priority);
			}
		}

		return added;
	}

}
