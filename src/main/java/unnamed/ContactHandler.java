/*
 * Updates conversation-list rows from messages that carry a thread_id. One message code sets the
 * title with an optional count, one sets the area subtitle, and one sets the contact photo. Rows
 * are looked up in the shared itemMap. A message is dropped unless the row's timestamp still
 * equals that thread_id, so late results do not land on a row now showing another thread.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.evteria.walisms.ui.common.ListItemHolder;

import java.util.HashMap;

public class ContactHandler extends Handler {
	private Context context;
	private HashMap<Long, ListItemHolder> itemMap;
	private ContactPhotoCache photoLoader;
	/**
	 * Reused buffer for the title text, emptied before each use.
	 */
	private StringBuilder sb;

	public ContactHandler(final Context context, final HashMap<Long, ListItemHolder> map) {
		this.context = context;
		this.itemMap = map;
		this.sb = new StringBuilder(128);
		this.photoLoader = ContactPhotoCache.getInstance();
	}

	@Override
	public void handleMessage(final Message message) {
		super.handleMessage(message);

		switch (message.what) {
			case 24655:
				if (this.itemMap != null) {
					Bundle bundle = message.getData();					
					long threadId = bundle.getLong("thread_id");
					
					ListItemHolder item = this.itemMap.get(threadId);
					if (item == null || item.timestamp != threadId) {
						break;
					}
					
					String contactName = bundle.getString("CONTACT_NAME");
					if (contactName == null || contactName.trim().length() <= 0) {
						break;
					}
					if (item.titleView != null) {
						int itemCount = bundle.getInt("item_count");
						int counter = bundle.getInt("number_contact");
						if (itemCount > 0) {
							sb.delete(0, sb.length());
							// Example: itemCount 6 and number_contact 2 give "Ann  (3)". The
							// division is integer division, so 7 and 2 also give 3.
							sb.append(contactName).append("  (").append(itemCount/counter).append(')');
							
							item.titleView.setText(sb.toString());
						} else {
							item.titleView.setText(contactName);
						}
					}
				}
				break;
			case 24656:
				if (this.itemMap != null) {
					Bundle bundle = message.getData();
					long threadId = bundle.getLong("thread_id");
					
					ListItemHolder item = this.itemMap.get(threadId);
					if (item == null || item.timestamp != threadId) {
						break;
					}
					
					TextView textView = item.subtitleView;
					if (textView != null) {
						String areaInfo = bundle.getString("area");
						// A blank area or the unknown marker "未知" leaves the existing subtitle
						// text untouched.
						if (areaInfo != null && areaInfo.trim().length() > 0
								&& !"未知".equalsIgnoreCase(areaInfo)) {
							textView.setText(areaInfo);
						}
					}
				}
				break;
			case 24657:
				if (this.itemMap != null) {
					Bundle bundle = message.getData();
					
					long threadId = bundle.getLong("thread_id");					
					ListItemHolder item = this.itemMap.get(threadId);
					if (item == null || item.timestamp != threadId) {
						break;
					}
					
					long contactId = bundle.getLong("person_id");
					// A non-positive id asks the photo cache for id 0.
					if (contactId > 0L) {
						item.iconView.setImageBitmap(photoLoader.getPhoto(context, contactId));
					} else {
						item.iconView.setImageBitmap(photoLoader.getPhoto(context, 0L));
					}
				}
				break;
			default:
				break;
		}
	}
}
