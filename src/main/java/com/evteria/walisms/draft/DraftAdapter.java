/*
 * Binds draft messages to list rows that are built in code. getView reuses a row or builds one
 * with createRowView. bindView then fills the body text and time, fills a missing address once per
 * draft, and passes the row to bindHolder for the name, photo and area. A name that isn't cached
 * yet is resolved in the background through a RequestScheduler, and holdersById maps each row's
 * position to its holder. release cancels that queue and drops the map, so call it only once the
 * list will no longer be bound.
 */
package com.evteria.walisms.draft;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.walisms.R;
import com.evteria.walisms.ui.EmojiManager;
import com.evteria.walisms.ui.SmileyManager;
import com.evteria.walisms.ui.common.ListColors;
import com.evteria.walisms.ui.common.ListItemHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.AreaLookup;
import unnamed.ContactInfo2;
import unnamed.ContactHandler;
import unnamed.ContactNameResolver;
import unnamed.ContactPhotoCache;
import unnamed.DateUtils;
import unnamed.FontManager;
import unnamed.MessageBodyFormatter;
import unnamed.MmsAddressUtils;
import unnamed.RequestScheduler;
import unnamed.StringUtil;

final class DraftAdapter extends BaseAdapter {
	/**
	 * Settings such as font size, emoji, photo and area visibility are read through get() on every
	 * bind, with no null check.
	 */
	private final WeakReference<DraftActivity> activityRef;
	private ArrayList<DraftItem> drafts;
	private Context context;
	private FontManager typefaceManager;
	private final float density;
	private SmileyManager textFormatter;
	private ContactPhotoCache contactPhotos;
	private RequestScheduler loadQueue;
	/**
	 * Passed to ListColors together with each row's position to pick text colors; only
	 * setSelectedPosition changes it.
	 */
	private int selectedPosition;
	/**
	 * Keyed by list position as stored in holder.timestamp. The same map is handed to the
	 * ContactHandler in the constructor.
	 */
	private HashMap<Long, ListItemHolder> holdersById;
	private ContactHandler bitmapLoader;
	private AreaLookup cacheManager;

	public DraftAdapter(Context context, ArrayList<DraftItem> arrayList,
			int selectedPosition) {
		this.drafts = arrayList;
		this.activityRef = new WeakReference<DraftActivity>(
				(DraftActivity) context);
		this.context = activityRef.get();
		this.cacheManager = AreaLookup.getInstance(this.context
				.getApplicationContext());
		this.typefaceManager = FontManager.getInstance(this.context
				.getApplicationContext());
		this.density = this.context.getResources().getDisplayMetrics().density;
		this.textFormatter = SmileyManager.getInstance(context);
		this.contactPhotos = ContactPhotoCache.getInstance();
		this.selectedPosition = selectedPosition;
		this.holdersById = new HashMap<Long, ListItemHolder>(32);
		this.bitmapLoader = new ContactHandler(context, this.holdersById);
	}

	private void bindView(View view, int position) {
		ListItemHolder holder = (ListItemHolder) view.getTag();
		// holder.timestamp holds the row position, not a time. It is the key in holdersById and is
		// also passed to the contact resolver.
		holder.timestamp = position;
		this.holdersById.put(holder.timestamp, holder);
		final DraftItem draft = this.drafts.get(position);
		final String text = draft.subject;
		final String subjectr = draft.getDisplaySubject();
		// Encoded drafts show the decoded subject from getDisplaySubject, which returns "" rather
		// than null when decoding fails, so that case falls to the no-subject label.
		if (draft.encoded) {
			if (subjectr != null && subjectr.length() > 0) {
				holder.dateView.setText(subjectr);
			} else {
				holder.dateView.setText(R.string.no_subject_view);
			}
		} else {
			if (subjectr != null && subjectr.length() > 0) {
				// A body for which extractVmUrl returns a non-empty string shows the audio label.
				// Any other body gets smileys, then emoji as well when the activity's
				// isIphoneEmoji option is on.
				String audioUrl = AppUtils.extractVmUrl(subjectr);
				if (audioUrl != null && audioUrl.length() > 0) {
					holder.dateView.setText(R.string.audio);
				} else {
					CharSequence formattedText = this.textFormatter
							.applySmileys(subjectr);
					if (activityRef.get().isIphoneEmoji()) {
						EmojiManager emojiManager = EmojiManager
								.getInstance(this.context
										.getApplicationContext());
						if (emojiManager != null) {
							formattedText = emojiManager
									.applySmileys(formattedText);
						}
					}
					holder.dateView.setText(formattedText);
				}
			} else {
				holder.dateView.setText(R.string.no_subject_view);
			}
		}
		// draft.date is in seconds, so it is scaled to milliseconds. For example, 1500 becomes
		// 1,500,000 ms before it is compared with the current time.
		holder.countView.setText(DateUtils.formatTimeOrDate(
				draft.date * 1000L, System.currentTimeMillis()));
		// Both lower texts share one color, which depends on this row's position and on
		// selectedPosition.
		int textColor = ListColors.getBackgroundColor(this.activityRef.get(),
				position, this.selectedPosition);
		holder.dateView.setTextColor(textColor);
		holder.countView.setTextColor(textColor);
		// The looked-up address is written back into the DraftItem, so each draft is resolved once
		// and later binds skip the query. Encoded drafts are looked up by row id. Others are
		// looked up by thread id, only when it is above 0, and ';' separators become spaces, so
		// "a;b" turns into "a b".
		if (draft.address == null) {
			if (draft.encoded) {
				if (draft.address == null) {
					String id = String.valueOf(draft.rowId);
					draft.address = MmsAddressUtils.getAddress(this.context, id);
				}
			} else {
				if (draft.threadId > 0L) {
					String sender = MessageBodyFormatter
							.getThreadAddress(this.activityRef.get(), draft.threadId);
		            if(sender!=null&&sender.contains(";")){
		            	sender = sender.replace(";", " ");
		            }
					draft.address = sender;
				}
			}
		}
		// This must run after the address step above, because bindHolder reads draft.address.
		bindHolder(holder, draft);
		textColor = ListColors.getNameColor(this.activityRef.get(),
				this.selectedPosition);
		holder.titleView.setTextColor(textColor);
		holder.subtitleView.setTextColor(textColor);
		// The date text uses the base size. The title always gets 2 more, and the body gets 2 more
		// only with the custom bold font, so a base of 14 gives 16.
		int textSize = this.activityRef.get().getFontSize();
		holder.countView.setTextSize(textSize);
		Typeface typeface = typefaceManager.getTypeface();
		if (this.activityRef.get().isUseFont() && typeface != null) {
			holder.dateView.setTypeface(typeface, Typeface.BOLD);
			holder.dateView.setTextSize(textSize + 2);
		} else {
			holder.dateView.setTextSize(textSize);
		}
		holder.titleView.setTextSize(textSize + 2);
		holder.subtitleView.setTextSize(textSize);
	}

	private void bindHolder(final ListItemHolder holder, final DraftItem draft) {
		final String recipient = draft.address;
		boolean showIcon = activityRef.get().isContactPhoto();
		// This only chooses which placeholder photo, id -1 or id 0, to show when the contact has
		// no photo.
		boolean gotNumber = !StringUtil.hasNoSpaces(recipient);
		boolean gotArea = activityRef.get().isShowArea();
		ContactInfo2 record = null;
		if (recipient != null && recipient.trim().length() != 0) {
			// A null record means nothing is cached for this address yet. A resolver is queued,
			// and meanwhile the row shows the raw address and a placeholder photo.
			record = this.cacheManager.findAreaInfo(recipient, true);
			if (record == null) {
				// Not cached yet: resolve the contact asynchronously
				if (this.loadQueue == null) {
					// The queue is created on the first cache miss. release() cancels it and sets
					// it to null, so a later miss creates a new one.
					this.loadQueue = new RequestScheduler(5);
				}
				final ContactNameResolver session = new ContactNameResolver(
						this.bitmapLoader, recipient, 0, 0,
						holder.timestamp, activityRef.get());
				session.setSources(this.cacheManager.getStore(),
						this.cacheManager.getAreaSource());
				loadQueue.submit(session);
			}
			// A missing or blank contact name falls back to the address itself.
			if (record != null && record.name != null
					&& record.name.trim().length() > 0) {
				holder.titleView.setText(record.name);
			} else {
				holder.titleView.setText(recipient);
			}
			// The contact photo is used only when photoId is above 0; otherwise a placeholder id
			// is chosen.
			if (record != null && record.photoId > 0L) {
				holder.iconView.setImageBitmap(this.contactPhotos.getPhoto(
						context.getApplicationContext(), record.photoId));
			} else {
				if (gotNumber) {
					holder.iconView.setImageBitmap(this.contactPhotos.getPhoto(
							context.getApplicationContext(), -1L));
				} else {
					holder.iconView.setImageBitmap(this.contactPhotos.getPhoto(
							context.getApplicationContext(), 0L));
				}
			}
			if (record != null && record.area != null) {
				holder.subtitleView.setText(record.area);
			} else {
				holder.subtitleView.setText("");
			}
		} else {
			// A null or blank address gets the unknown-recipient label, placeholder id 0 and an
			// empty area.
			holder.titleView.setText(context.getResources().getString(
					R.string.recipient_unknow));
			holder.iconView.setImageBitmap(this.contactPhotos.getPhoto(
					this.context, 0L));
			holder.subtitleView.setText("");
		}
		// Visibility is set after both branches, so the activity's settings apply to every row.
		if (gotArea) {
			holder.subtitleView.setVisibility(View.VISIBLE);
		} else {
			holder.subtitleView.setVisibility(View.GONE);
		}

		if (showIcon) {
			holder.iconView.setVisibility(View.VISIBLE);
		} else {
			holder.iconView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one row: a 48 dp avatar on the left, then a weighted column. Its top line holds the
	 * ellipsized title and the right-aligned subtitle; its bottom line holds the ellipsized body
	 * (dateView) and the right-aligned time (countView).
	 */
	private View createRowView() {
		ListItemHolder holder = new ListItemHolder();
		LinearLayout container = new LinearLayout(this.context);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(params);
		container.setOrientation(LinearLayout.HORIZONTAL);
		// dp values are scaled by density. At density 2.0 this gives 12 px right padding, and the
		// avatar below is 96 x 96 px.
		container.setPadding(0, 0, (int) (6.0F * this.density), 0);
		ImageView avatar = new ImageView(this.context);
		LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
				(int) (48.0F * this.density), (int) (48.0F * this.density));
		avatarParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		avatarParams.leftMargin = (int) (2.0F * this.density);
		avatarParams.rightMargin = (int) (2.0F * this.density);
		container.addView(avatar, avatarParams);
		holder.iconView = avatar;
		LinearLayout vwTextContent = new LinearLayout(this.context);
		vwTextContent.setOrientation(LinearLayout.VERTICAL);
		container.addView(vwTextContent, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F));

		LinearLayout vwTop = new LinearLayout(this.context);
		vwTop.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams t = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		t.topMargin = (int) (4.0F * this.density);
		vwTextContent.addView(vwTop, t);

		TextView txtTitle = new TextView(this.context);
		txtTitle.setSingleLine(true);
		txtTitle.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams tt = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);
		tt.leftMargin = (int) (2.0F * this.density);
		vwTop.addView(txtTitle, tt);
		holder.titleView = txtTitle;

		TextView txtAddress = new TextView(this.context);
		txtAddress.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams wt = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		wt.leftMargin = (int) (2.0F * this.density);
		vwTop.addView(txtAddress, wt);
		holder.subtitleView = txtAddress;

		LinearLayout vwDate = new LinearLayout(this.context);
		vwDate.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams df = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		df.setMargins((int) (2.0F * this.density),
				(int) (4.0F * this.density), 0, (int) (4.0F * this.density));
		vwTextContent.addView(vwDate, df);

		TextView txtBody = new TextView(this.context);
		txtBody.setSingleLine(true);
		txtBody.setEllipsize(TextUtils.TruncateAt.END);
		vwDate.addView(txtBody, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F));
		holder.dateView = txtBody;

		TextView txtDate = new TextView(this.context);
		txtDate.setGravity(Gravity.RIGHT);
		txtDate.setSingleLine(true);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.leftMargin = (int) (2.0F * this.density);
		vwDate.addView(txtDate, params2);
		holder.countView = txtDate;
		// The holder travels as the view's tag. bindView and getView cast it back from there.
		container.setTag(holder);
		return container;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Returns true only when the value actually changed. It doesn't redraw anything, so callers
	 * must call refresh() to apply the new colors.
	 */
	public boolean setSelectedPosition(int newPosition) {
		if (this.selectedPosition == newPosition)
			return false;
		this.selectedPosition = newPosition;
		return true;
	}

	public void release() {
		if (this.loadQueue != null) {
			this.loadQueue.cancelAll();
			this.loadQueue = null;
		}
		if (this.holdersById != null) {
			this.holdersById.clear();
			this.holdersById = null;
		}
		if (this.bitmapLoader != null) {
			this.bitmapLoader = null;
		}
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the list shows no rows.
		if (this.drafts != null)
			return this.drafts.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (this.drafts != null)
			return this.drafts.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The draft's row id serves as the item id.
		if (this.drafts != null)
			return this.drafts.get(position).rowId;
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createRowView();
		} else {
			// Before a recycled view is rebound, its old position key is removed, so holdersById
			// never keeps an entry pointing at a view now showing another row. Any exception here,
			// such as a tag of another type, is ignored.
			try {
				ListItemHolder holder = (ListItemHolder) convertView.getTag();
				if (holder != null) {
					this.holdersById.remove(holder.timestamp);
				}
			} catch (Exception e) {
			}
		}
		bindView(convertView, position);
		return convertView;
	}
}
