package com.evteria.walisms.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.walisms.ui.EmojiManager;
import com.evteria.walisms.ui.SmileyManager;

import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.AreaLookup;
import unnamed.ContactHandler;
import unnamed.ContactInfo2;
import unnamed.ContactNameResolver;
import unnamed.ContactPhotoCache;
import unnamed.DateUtils;
import unnamed.FontManager;
import unnamed.MessageBodyFormatter;
import unnamed.RequestScheduler;
import unnamed.StringUtil;
import unnamed.ThemeManager;
import unnamed.ThreadDraftCache;

/**
 * An adapter class for SMS List.
 */
public class SmsListAdapter extends CursorAdapter {
	private final ListDisplaySettings config;

	/**
	 * <code>true</code> to never report the adapter as empty.
	 */
	private boolean allowEmpty = true;

	private Context context;
	private int displayMode;
	private boolean groupedThreads;
	private boolean hideHeader = false;
	private boolean skipBodyPreview = false;
	private boolean showStatus = false;
	private int idColumnIndex = -1;
	private int dateColumnIndex = -1;
	private int bodyColumnIndex = -1;
	private StringBuilder htmlBuilder = new StringBuilder(128);

	// holders of the bound views, keyed by row id, so that asynchronously
	// loaded contact information can update them
	private HashMap<Long, ListItemHolder> viewHolders;
	// true to access the columns of the cursor by name
	private boolean useColumnNames;
	private boolean selectionMode = false;

	private SmileyManager linkifier;
	private AreaLookup contactCache;
	private RequestScheduler loadQueue;
	private FontManager fontManager;
	private ContactHandler avatarLoader;
	private ContactPhotoCache avatarProvider;

	// screen density used to scale the item layout
	private final float density;
	private int currentPosition;

	/**
	 * 
	 * Constructor
	 * 
	 * Call the super's constructor.
	 * 
	 * @param context
	 *            Context
	 * @param displayMode
	 *            Integer
	 * @param config
	 *            ListDisplaySettings
	 * @param groupedThreads
	 *            boolean
	 * @param hideHeader
	 *            boolean
	 */
	public SmsListAdapter(Context context, int displayMode,
			ListDisplaySettings config, boolean groupedThreads,
			boolean hideHeader) {
		// Starts with no cursor. One must be set before rows are requested, because getView
		// dereferences getCursor() without a check.
		super(context, null);
		this.context = context;
		this.displayMode = displayMode;
		this.config = config;
		this.groupedThreads = groupedThreads;
		this.hideHeader = hideHeader;

		contactCache = AreaLookup.getInstance(context.getApplicationContext());
		fontManager = FontManager.getInstance(context.getApplicationContext());

		density = context.getResources().getDisplayMetrics().density;
		linkifier = SmileyManager.getInstance(context);
		avatarProvider = ContactPhotoCache.getInstance();
		viewHolders = new HashMap<Long, ListItemHolder>(32);
		// The loader shares the viewHolders map. Results that arrive later find their row's views
		// by row id, so a row that has been removed from the map gets no update.
		avatarLoader = new ContactHandler(context, viewHolders);
	}

	/**
	 * Returns the row id for the given cursor.
	 * 
	 * @param cursor
	 *            Cursor that is associated with this adapter.
	 * @return long
	 */
	public long getRowId(Cursor cursor) {
		// The column index is looked up once and then reused for every later cursor, so all
		// cursors must have the same column layout. Without column names, the id is read from
		// column 0.
		long id;
		if (useColumnNames) {
			if (-1 == idColumnIndex) {
				idColumnIndex = cursor.getColumnIndex("_id");
			}
			id = cursor.getLong(idColumnIndex);
		} else {
			id = cursor.getLong(0);
		}

		return id;
	}

	public void useColumnNames() {
		useColumnNames = true;
	}

	public void setSkipBodyPreview(boolean skip) {
		skipBodyPreview = skip;
	}

	public boolean setDisplayMode(int mode) {
		if (this.displayMode != mode) {
			this.displayMode = mode;
			return true;
		}

		return false;
	}

	/**
	 * Same caching rule as getRowId. Without column names, the date is read from column 3.
	 */
	public long getDate(Cursor cursor) {
		long date;

		if (useColumnNames) {
			if (-1 == dateColumnIndex) {
				dateColumnIndex = cursor.getColumnIndex("date");
			}

			date = cursor.getLong(dateColumnIndex);
		} else {
			date = cursor.getLong(3);
		}

		return date;
	}

	/**
	 * After this the adapter must not bind rows again: bindView writes into viewHolders without a
	 * null check. The load queue is created again on the next cache miss.
	 */
	public void release() {
		// cancel all loading activities
		if (loadQueue != null) {
			loadQueue.cancelAll();
			loadQueue = null;
		}

		if (viewHolders != null) {
			viewHolders.clear();
			viewHolders = null;
		}

		if (avatarLoader != null) {
			avatarLoader = null;
		}
	}

	public void setAllowEmpty(boolean allow) {
		allowEmpty = allow;
	}

	/**
	 * @see android.widget.CursorAdapter#bindView(android.view.View,
	 *      android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The tag must be the ExtendedItemHolder set in newView.
		ExtendedItemHolder holder = (ExtendedItemHolder) view.getTag();
		long itemId = getRowId(cursor);

		// keep a reference so that we can modify its content
		// when the contact info is available
		holder.timestamp = itemId;
		viewHolders.put(itemId, holder);
		// see if this item is unread
		if (hideHeader) {
			holder.leftIconView.setVisibility(View.GONE);
		} else if (cursor.getInt(5) == 0) {
			// unread
			holder.leftIconView.setVisibility(View.VISIBLE);
			holder.leftIconView.setBackgroundResource(2130837715);
		} else {
			holder.leftIconView.setVisibility(View.GONE);
		}
		// show or hide right icon view
		if (selectionMode) {
			holder.rightIconView.setVisibility(View.VISIBLE);
			// Selection is keyed by the adapter's item id for this position, not by the row id
			// read above.
			if (!config.isSelected(getItemId(cursor.getPosition())))
				holder.rightIconView.setBackgroundDrawable(config
						.getUncheckDrawable());
			else
				holder.rightIconView.setBackgroundDrawable(config
						.getCheckedDrawable());
		} else {
			holder.rightIconView.setVisibility(View.GONE);
			// Every bind outside selection mode empties the selection in config.
			config.clearSelection();
		}

		String name = config.getNameFromCursor(cursor);
		boolean showArea = config.isShowArea();
		// find out whether it is a group of recipients
		boolean localSpaces = !StringUtil.hasNoSpaces(name);
		int extra = 1;
		if (config.isGroupSms() == false && localSpaces) {
			holder.subtitleView.setText("");
			// count the number of spaces in order to get
			// the number of different recipients
			extra = name.split(" ").length;
		}

		if (config.isContactPhoto() == false) {
			holder.iconView.setVisibility(View.GONE);
		} else {
			holder.iconView.setVisibility(View.VISIBLE);
		}

		int recipientCount = 0;
		// load the corresponding contact (in a separate thread
		// if necessary)
		if (groupedThreads) {
			// Column 6 is read only for grouped threads. Otherwise the count stays 0.
			recipientCount = cursor.getInt(6);
		}
		// On a cache miss the row is bound with the raw name now, and the queued loader updates
		// the same holder later through viewHolders and itemId.
		ContactInfo2 contact = contactCache.findAreaInfo(name, true);

		if (contact == null) {
			// no contact from the cache, so try to load this from
			// the contact database
			if (loadQueue == null) {
				loadQueue = new RequestScheduler(5);
			}

			ContactNameResolver loader = new ContactNameResolver(avatarLoader,
					name, recipientCount, extra, itemId, context);
			loader.setSources(contactCache.getStore(),
					contactCache.getAreaSource());

			loadQueue.submit(loader);
		}

		// setting the title is only possible _after_ the count has
		// been read from the database
		if (groupedThreads) {
			StringBuilder strName = holder.textBuffer;
			strName.delete(0, strName.length());
			if (contact != null && contact.name != null
					&& contact.name.trim().length() > 0)
				strName.append(contact.name);
			else
				strName.append(name);

			// The thread count is divided by the recipient count with integer division. For
			// example, 12 with extra = 3 shows "(4)".
			strName.append("  ").append('(')
					.append(recipientCount / extra).append(')');
			holder.titleView.setText(strName.toString());
		} else {
			if (contact != null && contact.name != null
					&& contact.name.trim().length() > 0) {
				holder.titleView.setText(contact.name);
			} else {
				holder.titleView.setText(name);
			}
		}

		// use a default icon (either on or off) when the contact
		// is not found or when no contact photo is available
		if (contact != null && contact.photoId > 0) {
			holder.iconView.setImageBitmap(avatarProvider.getPhoto(context, contact.photoId));
		} else if (localSpaces) {
			holder.iconView.setImageBitmap(avatarProvider.getPhoto(context, -1L));
		} else {
			holder.iconView.setImageBitmap(avatarProvider.getPhoto(context, 0L));
		}
		// Two ways to show subtitle view, one is to show area info,
		// another is to show message status
		if (contact != null && contact.area != null && showArea) {
			holder.subtitleView.setText(contact.area);
		} else if (showStatus) {
			int status = cursor.getInt(4);
			if (1 == status || -1 == status || 2 == status) {
				// htmlBuilder is shared by the status text and the draft marker of every row, so
				// it must be emptied before each use.
				htmlBuilder.delete(0, htmlBuilder.length());
				Resources res = this.context.getResources();
				// Display modes 0 to 3 each open a coloured font tag. Any other mode adds no
				// opening tag.
				switch (displayMode) {
				case 0:
					htmlBuilder
							.append("<font color='");
					htmlBuilder.append(res.getString(2131361813));
					htmlBuilder.append("'>");
					break;

				case 1:
					htmlBuilder
							.append("<font color='#FF0000'>");
					break;

				case 2:
					htmlBuilder
							.append("<font color='");
					htmlBuilder.append(res.getString(2131361812));
					htmlBuilder.append("'>");
					break;

				case 3:
					htmlBuilder.append("<font color='");
					ThemeManager theme = ThemeManager
							.getInstance(this.context);
					htmlBuilder.append(theme
							.getColor("draft_text"));
					htmlBuilder.append("'>");
					break;

				default:
					break;
				}

				if (1 == status) {
					htmlBuilder
							.append(this.context.getString(2131362350));
				} else if (2 == status) {
					htmlBuilder
							.append(this.context.getString(2131362352));
				} else {
					htmlBuilder
							.append(this.context.getString(2131362351));
				}

				htmlBuilder.append("</font>");
				holder.subtitleView.setText(Html.fromHtml(htmlBuilder.toString()));
			} else {
				holder.subtitleView.setText("");
			}
		} else {
			holder.subtitleView.setText("");
		}

		// Title and subtitle share the name colour. The message and date lines get the
		// position-dependent colour below.
		int colour = ListColors.getNameColor(config, displayMode);
		holder.titleView.setTextColor(colour);
		holder.subtitleView.setTextColor(colour);

		// set the date
		Resources resources = config.getAppContext().getResources();
		long itemDate = getDate(cursor);

		// The draft marker comes before the date in countView. It is looked up by row id and
		// skipped when the header is hidden.
		if (hideHeader == false && ThreadDraftCache.getInstance().hasDraft(itemId)) {
			htmlBuilder.delete(0, htmlBuilder.length());
			// set special colour for draft messages
			switch (displayMode) {
			case 0:
				htmlBuilder
						.append("<font color='");
				htmlBuilder.append(resources.getString(2131361813));
				htmlBuilder.append("'>");
				break;

			case 1:
				htmlBuilder
						.append("<font color='#FF0000'>");
				break;

			case 2:
				htmlBuilder
						.append("<font color='");
				htmlBuilder.append(resources.getString(2131361812));
				htmlBuilder.append("'>");
				break;

			case 3:
				htmlBuilder.append("<font color='");
				ThemeManager theme = ThemeManager.getInstance(this.context);
				htmlBuilder.append(theme.getColor("draft_text"));
				htmlBuilder.append("'>");
				break;

			default:
				break;
			}

			htmlBuilder.append(this.context
					.getString(2131361944));
			htmlBuilder.append("</font>");
			htmlBuilder.append(DateUtils.formatTimeOrDate(itemDate,
					System.currentTimeMillis()));
			holder.countView.setText(Html.fromHtml(htmlBuilder.toString()));
		} else {
			holder.countView.setText(DateUtils.formatTimeOrDate(itemDate,
					System.currentTimeMillis()));
		}

		// set the body of the message
		String body = getBody(cursor);

		if (groupedThreads && skipBodyPreview == false) {
			// Column 4 is read again here as the message type. An empty body with a non-zero type
			// is replaced by a resource string. If formatting throws, the body is kept
			// unformatted.
			int msgType = cursor.getInt(4);
			if (null != body) {
				try {
					if (body.length() <= 0 && msgType != 0) {
						body = resources.getString(2131362055);
					} else {
						body = MessageBodyFormatter.decodeSubject(body, msgType);
					}
				} catch (Exception e) {

				}
			} else {
				body = resources.getString(2131362055);
			}
		}

		// A null or empty body from any path falls back to the same resource string.
		if (null == body || body.length() == 0) {
			body = resources.getString(2131362055);
		}

		if (body != null) {
			if (body.length() > 0) {
				// A body containing a voicemail URL is shown as a fixed resource text instead of
				// its content.
				String vmUrl = AppUtils.extractVmUrl(body);
				if (vmUrl != null && vmUrl.length() > 0) {
					holder.dateView.setText(2131362112);
				} else {
					// Smileys are applied first, and emoji are then applied to the result when
					// enabled.
					CharSequence smiley = linkifier.applySmileys(body);
					if (config.isIphoneEmoji()) {
						EmojiManager linkify = EmojiManager.getInstance(this.context
								.getApplicationContext());
						if (linkify != null) {
							smiley = linkify.applySmileys(smiley);
						}
					}
					holder.dateView.setText(smiley);
				}
			} else {
				holder.dateView.setText(body);
			}
		} else {
			holder.dateView.setText("");
		}

		// set the color of the text depending on the position and the
		// display mode
		colour = ListColors.getBackgroundColor(config, currentPosition,
				displayMode);
		// store which colour has been applied the last time in order
		// to adjust colours when the item is updated from
		// the contact cache (in the asynchronous case)
		holder.state = colour;

		holder.dateView.setTextColor(colour);
		holder.countView.setTextColor(colour);

		// Set the size
		final int size = config.getFontSize();
		// All sizes derive from one setting. With size 14, the title is 16, and the message is 16
		// only with the custom bold typeface.
		holder.countView.setTextSize(size);
		Typeface tf = fontManager.getTypeface();
		if (config.isUseFont() && tf != null) {
			holder.dateView.setTypeface(tf, Typeface.BOLD);
			holder.dateView.setTextSize(size + 2);
		} else {
			holder.dateView.setTextSize(size);
		}
		holder.titleView.setTextSize(size + 2);
		holder.subtitleView.setTextSize(size);
	}

	// Help method to get the body column of the cursor.
	public String getBody(Cursor cursor) {
		String body;

		if (useColumnNames) {
			if (-1 == bodyColumnIndex) {
				bodyColumnIndex = cursor.getColumnIndex("body");
			}

			body = cursor.getString(bodyColumnIndex);
		} else {
			body = cursor.getString(2);
		}

		return body;
	}

	public void setGroupedThreads(boolean flag) {
		groupedThreads = flag;
	}

	/**
	 * Set selection mode.
	 * 
	 * @param selectionMode
	 */
	public void setSelectionMode(boolean selectionMode) {
		if (selectionMode != this.selectionMode) {
			this.selectionMode = selectionMode;
			// notify the UI about the change
			notifyDataSetChanged();
		}
	}

	/**
	 * Set the flag to show message status.
	 */
	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		currentPosition = position;
		return super.getDropDownView(position, convertView, parent);
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The position is saved because bindView has no position parameter.
		currentPosition = position;

		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		View v;

		if (convertView == null) {
			v = newView(context, cursor, parent);
		} else {
			v = convertView;
			// otherwise we will reuse view so remove this view from
			// the map
			try {
				ExtendedItemHolder itemHolder = (ExtendedItemHolder) convertView
						.getTag();
				if (itemHolder != null) {
					viewHolders.remove(itemHolder.timestamp);
				}
			} catch (Exception e) {

			}
		}

		bindView(v, context, cursor);

		return v;
	}

	@Override
	public boolean isEmpty() {
		// when empty lists are allowed, never let the adapter appear
		// as empty even if there are no items
		return (allowEmpty) ? false : super.isEmpty();
	}

	/**
	 * Builds a new item view in code: a horizontal layout holding the
	 * contact photo, two lines of text and an icon for the selection mode.
	 * 
	 * @see android.widget.CursorAdapter#newView(android.content.Context,
	 *      android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ExtendedItemHolder holder = new ExtendedItemHolder();
		LinearLayout layout = new LinearLayout(context);
		// set proper size and padding for the layout
		layout.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundColor(Color.TRANSPARENT);
		// Sizes are in dp and scaled by density, then truncated. For example, with density 1.5 the
		// photo is 72 px and the right padding 9 px.
		layout.setPadding(0, 0, (int) (6 * density), 0);

		ImageView image = new ImageView(context);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
				(int) (48 * density), (int) (48 * density));
		imageParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		imageParams.leftMargin = (int) (2 * density);
		imageParams.rightMargin = (int) (2 * density);
		layout.addView(image, imageParams);
		holder.iconView = image;

		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		// Weight 1 lets the text column take the width left between the photo and the selection
		// icon.
		layout.addView(textLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout layout0 = new LinearLayout(context);
		layout0.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layout0Params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout0Params.topMargin = (int) (4 * density);
		textLayout.addView(layout0, layout0Params);

		ImageView unreadImage = new ImageView(context);
		// The unread icon starts hidden, and bindView decides its visibility for each row.
		unreadImage.setEnabled(false);
		unreadImage.setVisibility(View.GONE);
		layout0Params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout0Params.leftMargin = (int) (1 * density);
		layout0Params.gravity = Gravity.CENTER_VERTICAL;
		layout0.addView(unreadImage, layout0Params);
		holder.leftIconView = unreadImage;

		TextView titleView = new TextView(context);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		layout0Params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		layout0Params.leftMargin = (int) (2 * density);
		layout0.addView(titleView, layout0Params);
		holder.titleView = titleView;

		TextView subTitleView = new TextView(context);
		subTitleView.setGravity(Gravity.RIGHT);
		layout0Params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout0Params.leftMargin = (int) (2 * density);
		layout0.addView(subTitleView, layout0Params);
		holder.subtitleView = subTitleView;

		// line 2
		LinearLayout layout1 = new LinearLayout(context);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layout1Params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout1Params.setMargins((int) (2 * density), (int) (4 * density), 0,
				(int) (4 * density));
		layout1.setLayoutParams(layout1Params);
		textLayout.addView(layout1);

		TextView dateView = new TextView(context);
		dateView.setSingleLine();
		dateView.setEllipsize(TextUtils.TruncateAt.END);

		layout1Params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		layout1.addView(dateView, layout1Params);
		holder.dateView = dateView;

		final TextView countView = new TextView(context);
		countView.setGravity(Gravity.RIGHT);
		countView.setSingleLine();
		layout1Params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout1Params.leftMargin = (int) (2 * density);
		layout1.addView(countView, layout1Params);
		holder.countView = countView;

		// add a right icon for selected mode(delete mode)
		ImageView selectedView = new ImageView(context);
		selectedView.setVisibility(View.GONE);
		layout1Params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout1Params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		// The selection icon is added to the outer row, not to the second text line, so it sits at
		// the far right of the whole item.
		layout.addView(selectedView, layout1Params);
		holder.rightIconView = selectedView;

		// set a view holder that stores references to the view items that
		// might be updated with slow loaded contact information in the
		// asynchronous case
		layout.setTag(holder);

		return layout;
	}

	@Override
	public void notifyDataSetChanged() {
		// Pending asynchronous results must not reach views that are about to be rebound. The null
		// check covers calls made after release.
		if (viewHolders != null) {
			viewHolders.clear();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		if (viewHolders != null) {
			viewHolders.clear();
		}
		super.notifyDataSetInvalidated();
	}

}
