/*
 * CursorAdapter for the conversation list that builds each row in code and fills it from a thread
 * cursor: name or number with a bracketed count, unread and lock icons, avatar, area, a date with
 * an optional draft marker, and a text preview, all coloured and sized by the theme mode and
 * activity settings. viewHoldersById maps the id in cursor column 0 to the holder now bound to it;
 * the same map is given to ContactHandler, and rows whose number has no area info queue a
 * ContactNameResolver built with that handler. The map is updated on every bind and recycle and
 * cleared whenever the data or cursor change; release() cancels queued lookups and drops it.
 */
package cn.com.evteria.walisms;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evteria.walisms.ui.EmojiManager;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.SmileyManager;
import com.evteria.walisms.ui.common.ImageItemHolder;
import com.evteria.walisms.ui.common.ListItemHolder;
import com.evteria.walisms.ui.common.ListColors;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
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

final class SmsListAdapter extends CursorAdapter {
    /**
     * While true, isEmpty reports false whatever the cursor holds, so an AdapterView's empty view
     * is not shown; it starts true.
     */
    private boolean suppressEmpty = true;
    /**
     * Theme mode: the draft colouring in bindView handles 0 to 3, and 3 takes its colours from
     * ThemeManager and the theme_package_name preference.
     */
    private int mode;
    private Context context;
    /**
     * 1 shows the check icon on every row; any other value hides it and clears the selection on
     * each bind.
     */
    private int listMode;
    /**
     * The constructor casts its context to SmsActivity, so any other context throws
     * ClassCastException.
     */
    private final WeakReference<SmsActivity> activityRef;
    private SmileyManager textFormatter;
    private ContactPhotoCache avatarLoader;
    private AreaLookup areaLookup;
    private FontManager fontManager;
    private ContactHandler imageLoader;
    /**
     * Keyed by the value in cursor column 0; the same map object is passed to ContactHandler, so
     * clearing it here also empties the map that handler holds.
     */
    private HashMap<Long, ListItemHolder> viewHoldersById;
    private RequestScheduler loadQueue;
    private ArrayList<Long> selectedIds;
    /**
     * Last position handed to getView or getDropDownView; bindView picks the preview and date
     * colour from it.
     */
    private int selectedPosition = 0;
    /**
     * Scales the dp sizes in newView to pixels, e.g. a 48 dp avatar at density 1.5 is 72 px.
     */
    private final float density;
    private String themePackageName;

    public SmsListAdapter(Context context, int mode, int listMode) {
        super(context, null, false);
        activityRef = new WeakReference<SmsActivity>((SmsActivity) context);
        this.context = activityRef.get();
        this.mode = mode;
        Context appContext = context.getApplicationContext();
        if ( 3 == mode ){
            PreferenceStore pref = PreferenceStore.getInstance(appContext);
            themePackageName = pref.getString("theme_package_name");
        }
        this.areaLookup = AreaLookup.getInstance(appContext);
        this.fontManager = FontManager.getInstance(appContext);
        this.listMode = listMode;
        selectedIds = activityRef.get().getSelectedIds();
        Resources res = this.context.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        density = metrics.density;
        this.textFormatter = SmileyManager.getInstance(context);
        this.avatarLoader = ContactPhotoCache.getInstance();

        viewHoldersById = new HashMap<Long, ListItemHolder>(32);
        imageLoader = new ContactHandler(context, viewHoldersById);
    }

    /**
     * Cancels queued contact lookups and drops the map and handler; rows must not be bound after
     * this, since bindView needs the map.
     */
    public void release() {
        if (loadQueue != null) {
            loadQueue.cancelAll();
            loadQueue = null;
        }
        if (viewHoldersById != null) {
            viewHoldersById.clear();
            viewHoldersById = null;
        }
        if (imageLoader != null) {
            imageLoader = null;
        }
    }

    /**
     * Only a real change refreshes, which clears the map and rebinds rows so the check icons
     * appear or disappear.
     */
    public void setListMode(int listMode) {
        if (this.listMode != listMode) {
            this.listMode = listMode;
            refresh();
        }
    }

    public void setSuppressEmpty(boolean suppress) {
        this.suppressEmpty = suppress;
    }

    /**
     * Sets the new mode and returns true when it differs, or, with the mode unchanged at 3, when
     * the stored package no longer equals the cached one: cached A and stored B gives true.
     * themePackageName itself is not updated here.
     */
    public boolean updateTheme(int theme, PreferenceStore pref) {
        boolean changed = false;
        if (this.mode != theme) {
            this.mode = theme;
            changed = true;
        } else if (3 == this.mode) {
            if (!pref.getString("theme_package_name").equals(themePackageName))
              changed = true;
        }
        return changed;
    }

    /**
     * Clears the map first, because every visible row is rebound and registers itself again.
     */
    public void refresh() {
        if (viewHoldersById != null)
            viewHoldersById.clear();
        notifyDataSetChanged();
    }

    /** {@inheritDoc} */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // newView tags each row with an ImageItemHolder, so the cast holds for views built by this
        // adapter.
        ImageItemHolder holder = (ImageItemHolder) view.getTag();
        holder.timestamp = cursor.getLong(0);
        // Registers this holder under the row's column-0 id, replacing any holder that showed the
        // same id before.
        if (viewHoldersById.containsKey(holder.timestamp)) {
            viewHoldersById.remove(holder.timestamp);
        }
        viewHoldersById.put(holder.timestamp, holder);

        // Column 5 is read as the read flag: 0 shows the unread icon here and a fake-bold title at
        // the end.
        final int isRead = cursor.getInt(5);
        if (isRead == 0) {
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.leftIconView.setBackgroundResource(R.drawable.un_read);
        } else {
            holder.leftIconView.setVisibility(View.GONE);
        }

        if (listMode == 1) {
            holder.rightIconView.setVisibility(View.VISIBLE);
            int p = cursor.getPosition();
            // The check state is looked up by the adapter's item id for this position, not by the
            // column-0 value.
            boolean checked = selectedIds.contains(getItemId(p));
            if (checked) {
                holder.rightIconView.setBackgroundDrawable(activityRef.get().getCheckedDrawable());
            } else {
                holder.rightIconView.setBackgroundDrawable(activityRef.get().getUncheckDrawable());
            }
        } else {
            // Outside list mode 1, each bind also calls updateBottomBar(0) and empties
            // selectedIds.
            holder.rightIconView.setVisibility(View.GONE);
            activityRef.get().updateBottomBar(0);
            selectedIds.clear();
        }

        String number = activityRef.get().getNameFromCursor(cursor);
        // Column 6 gives the number shown in brackets after the name.
        int size = cursor.getInt(6);

        if (activityRef.get().isSecureNumber(number)) {
            holder.extraIconView.setVisibility(View.VISIBLE);
        } else {
            holder.extraIconView.setVisibility(View.GONE);
        }

        boolean showArea = activityRef.get().isShowArea();
        // group is true when StringUtil.hasNoSpaces returns false; it also selects the group
        // avatar below.
        boolean group = !StringUtil.hasNoSpaces(number);

        // n divides the bracketed number only when the activity's group-SMS option is off. For
        // example, number "a b c" with 6 in column 6 shows (2); with the option on, n stays 1 and
        // the row shows (6).
        int n = 1;
        if (!activityRef.get().isGroupSms() && group) {
            holder.subtitleView.setText("");
            n = number.split(" ").length;
        }

        if (!activityRef.get().isContactPhoto()) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
        }

        // A null result leaves the raw number, a default avatar and an empty area, and further
        // down queues an asynchronous lookup for this row.
        ContactInfo2 result = areaLookup.findAreaInfo(number, true);
        StringBuilder buf = holder.textBuffer;
        // The holder's buffer is reused between binds, so it is emptied first.
        buf.delete(0, buf.length());

        if (result != null) {
            // A null, empty or blank name falls back to the number.
            if ((result.name != null) && (result.name.trim().length() > 0)) {
                buf.append(result.name);
            } else {
                buf.append(number);
            }
        } else {
            buf.append(number);
        }

        // Integer division: 7 over 2 recipients shows (3).
        buf.append("  (").append(size / n).append(')');
        holder.titleView.setText(buf.toString());

        // A photo id above 0 loads that contact's photo; otherwise getPhoto is asked for -1 on
        // group numbers and 0 on single ones.
        if ((result != null) && (result.photoId > 0)) {
            holder.iconView.setImageBitmap(avatarLoader.getPhoto(context, result.photoId));
        } else if (group) {
            holder.iconView.setImageBitmap(avatarLoader.getPhoto(context, -1L));
        } else {
            holder.iconView.setImageBitmap(avatarLoader.getPhoto(context, 0L));
        }

        // The area shows only when the activity's area option is on; otherwise the subtitle is
        // cleared, overwriting any earlier text.
        if ((result != null) && (result.area != null) && showArea) {
            holder.subtitleView.setText(result.area);
        } else {
            holder.subtitleView.setText("");
        }

        // 联系人信息不存在，启动异步加载
        if (result == null) {
            // Created on first need, so rows fully resolved from the area cache never start a
            // scheduler; release cancels and drops it.
            if (loadQueue == null)
                loadQueue = new RequestScheduler(5);
            // The resolver receives the same number, count, recipient count and row id as this
            // bind, plus imageLoader, which holds viewHoldersById.
            ContactNameResolver ci = new ContactNameResolver(imageLoader, number, size, n, holder.timestamp, context);
            ci.setSources(areaLookup.getStore(), areaLookup.getAreaSource());
            loadQueue.submit(ci);
        }

        Resources resources = this.context.getResources();
        int color = ListColors.getNameColor(activityRef.get(), mode);
        holder.titleView.setTextColor(color);
        holder.subtitleView.setTextColor(color);

        // Column 3 is the time shown in countView; despite the names, countView holds the date and
        // dateView holds the preview.
        long timestamp = cursor.getLong(3);
        ThreadDraftCache draftCache = ThreadDraftCache.getInstance();
        long threadId = holder.timestamp;
        if (draftCache.hasDraft(threadId)) {
            StringBuilder html = new StringBuilder(128);
            // Draft marker colour by mode: 0 and 2 use colour strings from resources, 1 uses red,
            // and 3 uses the theme's draft_text value. The marker text, closing tag and date are
            // appended after the switch.
            switch(mode) {
                case 0:
                    html.append("<font color='");
                    html.append(resources.getString(2131361813));
                    html.append("'>");
                    break;
                case 1:
                    html.append("<font color='#FF0000'>");
                    break;
                case 2:
                    html.append("<font color='");
                    html.append(resources.getString(2131361812));
                    html.append("'>");
                    break;
                case 3:
                    html.append("<font color='");
                    html.append(ThemeManager.getInstance(this.context).getString("draft_text"));
                    html.append("'>");
                    break;
            }
            html.append(this.context.getString(R.string.has_draft))
                .append("</font>")
                .append(DateUtils.formatTimeOrDate(timestamp, System.currentTimeMillis()));
            holder.countView.setText(Html.fromHtml(html.toString()));
        } else {
            holder.countView.setText(DateUtils.formatTimeOrDate(timestamp, System.currentTimeMillis()));
        }

        // Column 2 is the preview and column 4 its type. Null text, empty text with a non-zero
        // type, or a decoded result that is null or empty all end as no_subject; if decodeSubject
        // throws, the raw text is kept.
        String subject = cursor.getString(2);
        int type = cursor.getInt(4);
        if (subject != null) {
            try {
                if (subject.length() <= 0 && type != 0) {
                    subject = resources.getString(R.string.no_subject);
                } else {
                    subject = MessageBodyFormatter.decodeSubject(subject, type);
                }
            } catch (Exception e) {
            }
        } else {
            subject = resources.getString(R.string.no_subject);
        }
        if (subject == null || subject.length() == 0) {
            subject = resources.getString(R.string.no_subject);
        }

        if (subject != null) {
            if (subject.length() > 0) {
                // Text in which AppUtils.extractVmUrl finds a voice-message URL shows a fixed
                // label instead of its body.
                String vmUrl = AppUtils.extractVmUrl(subject);
                if (vmUrl != null && vmUrl.length() > 0) {
                    holder.dateView.setText(R.string.open_voice_message);
                } else {
                    // Smileys are applied first; the emoji pass runs on that result only when the
                    // activity's iPhone-emoji option is on.
                    CharSequence body = textFormatter.applySmileys(subject);
                    if (activityRef.get().isIphoneEmoji()) {
                        EmojiManager em = EmojiManager.getInstance(this.context.getApplicationContext());
                        if (em != null) {
                            body = em.applySmileys(body);
                        }
                    }
                    holder.dateView.setText(body);
                }
            } else {
                holder.dateView.setText(subject);
            }
        } else {
            holder.dateView.setText("");
        }

        // The colour depends on selectedPosition, the last position getView or getDropDownView
        // saw, not on this cursor row.
        color = ListColors.getBackgroundColor(activityRef.get(), selectedPosition, mode);
        holder.dateView.setTextColor(color);
        holder.countView.setTextColor(color);

        // Sizes come from the activity font size. With 14, the title is 16, the area and date are
        // 14, and the preview is 16 with a bold custom typeface or 14 without.
        int fontSize = activityRef.get().getFontSize();
        holder.countView.setTextSize(fontSize);
        Typeface tf = this.fontManager.getTypeface();
        if (activityRef.get().isUseFont() && tf != null) {
            holder.dateView.setTypeface(tf, Typeface.BOLD);
            holder.dateView.setTextSize(fontSize + 2);
        } else {
            holder.dateView.setTextSize(fontSize);
        }

        holder.titleView.setTextSize(fontSize + 2);
        // Fake bold is set both ways because recycled rows keep the previous paint state.
        if (isRead == 0) {
            holder.titleView.getPaint().setFakeBoldText(true);
        } else {
            holder.titleView.getPaint().setFakeBoldText(false);
        }
        holder.subtitleView.setTextSize(fontSize);
    }

    /** {@inheritDoc} */
    @Override
    public void changeCursor(Cursor cursor) {
        if (viewHoldersById != null)
            viewHoldersById.clear();
        super.changeCursor(cursor);
    }

    /** {@inheritDoc} */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        this.selectedPosition = position;
        return super.getDropDownView(position, convertView, parent);
    }

    /** {@inheritDoc} */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Binds directly instead of through CursorAdapter's default getView, after moving the
        // cursor to the position.
        this.selectedPosition = position;
        Cursor c = getCursor();
        c.moveToPosition(position);
        if (convertView == null) {
            convertView = newView(context, c, parent);
        } else {
            // A recycled view's holder is removed from its old id first, so the map keeps no stale
            // id for this row; any exception here is ignored.
            try {
                ImageItemHolder holder = (ImageItemHolder)convertView.getTag();
                if (holder != null)
                    viewHoldersById.remove(holder.timestamp);
            } catch (Exception e) {
            }
        }
        bindView(convertView, context, c);
        return convertView;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        return (this.suppressEmpty ? false : super.isEmpty());
    }

    /** {@inheritDoc} */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Row tree: the avatar, then a weighted vertical column with a name row (unread icon, name
        // with the lock icon to its right, area) and a preview row (preview, date), then the check
        // icon at the far right.
        ImageItemHolder holder = new ImageItemHolder();
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(0, 0, (int)(density * 6), 0);

        // icon layout
        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(48 * density), (int)(48 * density));
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        lp.leftMargin = (int)(2 * density);
        lp.rightMargin = (int)(2 * density);
        layout.addView(iconView, lp);
        holder.iconView = iconView;

        LinearLayout childLayout = new LinearLayout(context);
        childLayout.setOrientation(LinearLayout.VERTICAL);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        layout.addView(childLayout, lp);

        // top layout
        LinearLayout subLayout = new LinearLayout(context);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)(4 * density);
        childLayout.addView(subLayout, lp);
        // un-read icon
        ImageView leftIconView = new ImageView(context);
        leftIconView.setEnabled(false);
        leftIconView.setVisibility(View.GONE);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int)(1 * density);
        lp.gravity = Gravity.CENTER_VERTICAL;
        subLayout.addView(leftIconView, lp);
        holder.leftIconView = leftIconView;

        RelativeLayout nameLayout = new RelativeLayout(context);
        // Zero width with weight 1 gives the name block the space left over by the unread icon and
        // area.
        lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.gravity = Gravity.CENTER_VERTICAL;
        subLayout.addView(nameLayout, lp);
        // name
        TextView titleView = new TextView(context);
        titleView.setSingleLine(true);
        // Id 4096 lets the lock icon be placed RIGHT_OF the name inside the RelativeLayout.
        titleView.setId(4096);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.leftMargin = (int)(2 * density);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        nameLayout.addView(titleView, rlp);
        holder.titleView = titleView;

        ImageView extraIconView = new ImageView(context);
        extraIconView.setImageResource(R.drawable.sms_lock);
        extraIconView.setVisibility(View.GONE);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.leftMargin = (int)(2 * density);
        rlp.addRule(RelativeLayout.RIGHT_OF, 4096);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        nameLayout.addView(extraIconView, rlp);
        holder.extraIconView = extraIconView;

        // area
        TextView subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.RIGHT);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int)(2 * density);
        subLayout.addView(subtitleView, lp);
        holder.subtitleView = subtitleView;

        // bottom layout
        LinearLayout underLayout = new LinearLayout(context);
        underLayout.setOrientation(LinearLayout.HORIZONTAL);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins((int)(2 * density), (int)(4 * density), 0, (int)(4 * density));
        childLayout.addView(underLayout, lp);
        // preview content
        TextView dateView = new TextView(context);
        dateView.setSingleLine(true);
        dateView.setEllipsize(TextUtils.TruncateAt.END);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        underLayout.addView(dateView, lp);
        holder.dateView = dateView;

        // count
        TextView countView = new TextView(context);
        countView.setGravity(Gravity.RIGHT);
        countView.setSingleLine(true);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int)(2 * density);
        underLayout.addView(countView, lp);
        holder.countView = countView;

        // right icon layout
        ImageView rightIconView = new ImageView(context);
        rightIconView.setVisibility(View.GONE);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layout.addView(rightIconView, lp);
        holder.rightIconView = rightIconView;

        // bindView and getView read the holder back from this tag.
        layout.setTag(holder);
        return layout;
    }

    /** {@inheritDoc} */
    @Override
    public void notifyDataSetChanged() {
        // Every data change drops all entries; rows register again as they are rebound.
        if (viewHoldersById != null)
            viewHoldersById.clear();
        super.notifyDataSetChanged();
    }
}
