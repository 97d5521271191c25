/*
 * Turns favourite-message cursor rows into chat-bubble list rows for FavorityConversationActivity,
 * building every row view from scratch in getView() instead of newView() and bindView(). One list
 * row stands for itemSpan consecutive cursor rows, so getCount() divides the cursor count and
 * getView() reads only the first row of each group. Which rows get a date header comes from the
 * activity's selected-item list, which FavorityQueryHandler fills. Each row gets a time line, a
 * themed bubble whose links are rerouted through TelephoneSpan to onTextClicked(), and a
 * MessageTag tag. A tapped tel: link opens a dialog whose choice onClick() handles using the
 * shared dialogType and dialogAddress fields.
 */
package com.evteria.walisms.favority;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.walisms.MessageItem;

import com.evteria.walisms.ui.TelephoneSpan;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QImageTextView;

import java.lang.ref.WeakReference;

import unnamed.ContactCache2;
import unnamed.ContactInfo2;
import unnamed.ContactUtils;
import unnamed.DateUtils;
import unnamed.FontManager;
import unnamed.ThemeManager;

/**
 * The adapter is its own dialog click and cancel listener and the TelephoneSpan click target, so
 * the number dialog's state lives in fields shared by those callbacks.
 */
final class FavorityConversationAdapter extends CursorAdapter
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        TelephoneSpan.TextClickListener {

    private Context context;

    /**
     * Last number dialog shown, kept so dismissDialog() can close it.
     */
    private AlertDialog dialog;

    /**
     * Screen density used to turn dp sizes into pixels; minHeight and minWidth are 50 and 80 dp,
     * e.g. 100 and 160 px at density 2.
     */
    private final float density;
    private final int minHeight;
    private final int minWidth;

    /**
     * Starts true so isEmpty() reports false until the query handler clears it on a non-empty
     * result.
     */
    private boolean hideEmpty = true;
    /**
     * -1 matches no case in the style switches, so until updateTheme() sets 0 to 3 the views keep
     * default colours and bubbles get no background.
     */
    private int theme = -1;
    /**
     * Reused buffer for the HTML time-and-status line of outgoing rows.
     */
    private StringBuilder htmlBuilder = new StringBuilder(128);
    private boolean showNames;
    private boolean showAddress = false;
    /**
     * Cursor rows per list row: 1 when names are shown, otherwise the recipient count.
     */
    private int itemSpan = 1;
    private boolean useTypeface;
    /**
     * Which dialog is open; DIALOG_TEL is the only type the callbacks act on.
     */
    private int dialogType = -1;
    /**
     * Formatted number of the tapped tel link, cleared after a choice or a cancel.
     */
    private String dialogAddress;
    private boolean alignRight;
    /**
     * Weak so the adapter does not by itself keep the activity alive.
     */
    private final WeakReference<FavorityConversationActivity> activityRef;
    private Typeface typeface;
    private int textSize;

    /* Format for prefixing a message with its sender */
    private static String senderFormat;

    /**
     * context must be a FavorityConversationActivity, since it is cast at once; itemSpan starts at
     * its recipient count, as when names are hidden.
     */
    public FavorityConversationAdapter(Context context, int textSize, boolean useTypeface, boolean alignRight) {
        super(context, null, false);
        this.textSize = textSize;
        this.useTypeface = useTypeface;
        this.alignRight = alignRight;
        activityRef = new WeakReference<FavorityConversationActivity>((FavorityConversationActivity) context);
        typeface = FontManager.getInstance(activityRef.get()).getTypeface();
        this.context = activityRef.get();
        itemSpan = activityRef.get().getRecipientCount();

        final Resources res = this.context.getResources();
        density = res.getDisplayMetrics().density;
        minHeight = (int) (50 * density);
        minWidth = (int) (80 * density);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views are built and bound in getView()
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Views are built and bound in getView()
        return null;
    }

    /**
     * For example, 9 cursor rows with itemSpan 3 give 3 list rows; a remainder of rows is dropped
     * by the integer division.
     */
    @Override
    public int getCount() {
        // Each row stands for itemSpan cursor rows
        return super.getCount() / itemSpan;
    }

    /**
     * Builds a new view tree on every call and ignores convertView, so rows are never recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Cursor cursor = getCursor();
        // Jumps to the first cursor row of the group: position 2 with itemSpan 3 reads row 6.
        if (!cursor.moveToPosition(position * itemSpan)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        final ItemHolder itemHolder = new ItemHolder();
        itemHolder.position = position;

        // New an empty RelativeLayout view
        final RelativeLayout itemView = new RelativeLayout(context);
        itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        // The row's view id is the cursor's first column.
        itemView.setId(cursor.getInt(0));

        // Create a MessageItem structure from cursor
        final MessageItem msgItem = new MessageItem(context, cursor);

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // New a QImageTextView which is customized by calling the setContent() method
        final QImageTextView contentView = new QImageTextView(context);

        // Set padding and outgoing flag
        if (!msgItem.isResendable()) {
            // Messages that are not resendable are drawn as incoming, on the left; resendable ones
            // as outgoing, on the right.
            container.setPadding(10, 2, 0, 2);
            itemHolder.outgoing = false;
        } else {
            container.setPadding(0, 2, 10, 2);
            itemHolder.outgoing = true;
        }

        // Show date or time
        final long timeInMills = cursor.getLong(3);
        // The date header shows only for list positions in the activity's selected items, which
        // the query handler fills with the first row of each new day.
        final boolean showDate = activityRef.get().getSelectedItems().contains(position);

        // Create the date view
        TextView dateView = new TextView(context);
        // Fixed id so the bubble container can be placed below this header in the RelativeLayout.
        dateView.setId(0xff00);
        dateView.setTextSize(14);
        dateView.setSingleLine();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_TOP, 1);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        if (showDate) {
            dateView.setText(DateUtils.formatChineseDate(timeInMills));
            dateView.setVisibility(View.VISIBLE);
            lp.bottomMargin = 2;
        } else {
            dateView.setVisibility(View.GONE);
        }
        itemHolder.headerView = dateView;
        itemView.addView(itemHolder.headerView, lp);

        // Create and bind time view
        TextView timeView = new TextView(context);
        timeView.setTextSize(14);
        timeView.setSingleLine();
        applyTimeColor(timeView);

        final String text = DateUtils.formatHourMinute(timeInMills);
        // Only outgoing rows may carry a delivery status after the time.
        if (itemHolder.outgoing) {
            // Display the result of sending messages
            final String statusText = msgItem.getStatusText();
            final int state = msgItem.getState();
            // A status needs more than one character to be shown; time and status are joined into
            // HTML so only the status is coloured, red for state 2 and grey otherwise.
            if (statusText != null && statusText.length() > 1) {
                // Clears what the previous row left in the shared builder.
                htmlBuilder.delete(0, htmlBuilder.length());
                htmlBuilder.append(text
                        ).append(" "
                        );

                if (2 == state) {
                    htmlBuilder.append("<font color='#FF0000'>"
                            );
                } else {
                    htmlBuilder.append("<font color='#808080'>"
                            );
                }

                htmlBuilder.append(statusText
                        ).append("</font>");

                timeView.setText(Html.fromHtml(htmlBuilder.toString()));
            } else {
                timeView.setText(text);
            }
        } else {
            timeView.setText(text);
        }

        itemHolder.bodyView = timeView;
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The time line sits on the same side as the bubble.
        if (!itemHolder.outgoing) {
            lp2.gravity = Gravity.LEFT;
        } else {
            lp2.gravity = Gravity.RIGHT;
        }

        // Add the time view to the container
        container.addView(itemHolder.bodyView, lp2);

        // The auto-link mask makes the text set later carry URLSpans, which linkifySpans() then
        // replaces.
        contentView.setAutoLinkMask(Linkify.ALL);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setFocusable(true);
        contentView.setTextSize(textSize);

        // Bold custom typeface only when enabled and the font manager supplied one.
        if (useTypeface && (typeface != null)) {
            contentView.setTypeface(typeface, Typeface.BOLD);
        }

        if (alignRight) {
            contentView.setDisplayMode(1);
        } else {
            contentView.setDisplayMode(0);
        }

        // Styling depends on the current theme and runs before the text is bound.
        applyDateStyle(itemHolder.headerView);
        applyBubbleStyle(contentView, itemHolder.outgoing);
        // Sets the body and the MessageTag; it must come before linkifySpans(), which rewrites the
        // spans of the text set here.
        bindText(contentView, cursor, itemHolder, position, msgItem.getSubjectText());

        // Long-pressing a bubble lets the activity build its context menu.
        contentView.setOnCreateContextMenuListener(activityRef.get());

        contentView.setMinHeight(minHeight);
        contentView.setMinWidth(minWidth);
        // Replace the URL spans with in-app link spans
        linkifySpans(contentView);

        itemHolder.contentView = contentView;

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 80 dp margin on the far side keeps a bubble from spanning the whole row width.
        if (!itemHolder.outgoing) {
            lp3.gravity = Gravity.LEFT;
            lp3.rightMargin = (int) (80 * density);
        } else {
            lp3.gravity = Gravity.RIGHT;
            lp3.leftMargin = (int) (80 * density);
        }
        container.addView(itemHolder.contentView, lp3);

        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (!itemHolder.outgoing) {
            lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        } else {
            lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        }
        // Places the bubble container under the date header by its 0xff00 id.
        lp4.addRule(RelativeLayout.BELOW, 0xff00);
        itemView.addView(container, lp4);

        // Set the holder as a view tag
        itemView.setTag(itemHolder);
        return itemView;
    }

    /**
     * List views consult isEmpty() to decide whether to show their empty view, so while hideEmpty
     * is true that view stays hidden even with no data.
     */
    @Override
    public boolean isEmpty() {
        // Reports a non-empty adapter while hideEmpty is set
        return hideEmpty ? false : super.isEmpty();
    }

    /**
     * Themes 0 to 2 all use the fixed grey; theme 3 asks the theme package for its
     * conversation_time colour and falls back to the grey when it returns 0. Any other theme value
     * sets no colour.
     */
    private void applyTimeColor(TextView v) {
        final String key = "conversation_time";
        final int defaultColor = 0xFFA9A8A8;

        switch (theme) {
            case 0:
                v.setTextColor(defaultColor);
                break;
            case 1:
                v.setTextColor(defaultColor);
                break;
            case 2:
                v.setTextColor(defaultColor);
                break;
            case 3:
                ThemeManager themeManager = ThemeManager.getInstance(context);
                int color = themeManager.getColor(key);
                if (color == 0) {
                    color = defaultColor;
                }
                v.setTextColor(color);
                break;
        }
    }

    /**
     * Copies the text, removes every URLSpan and puts a TelephoneSpan over the same range. The
     * TelephoneSpan reports clicks to onTextClicked() instead of opening the link directly. Returns
     * early when the text has no spans or no URL spans.
     */
    private void linkifySpans(QImageTextView contentView) {
        CharSequence text = contentView.getText();
        int caps;

        if (!(text instanceof Spannable)) {
            return;
        }

        caps = text.length();

        Spannable spannable = (Spannable) contentView.getText();

        URLSpan urls[] = spannable.getSpans(0, caps, URLSpan.class);
        if ((urls == null) || (urls.length == 0)) {
            return;
        }

        // Edits a copy so span starts and ends can still be read from the unchanged original in
        // the loop below.
        SpannableStringBuilder copyBuilder = new SpannableStringBuilder(text);

        // Remove all old spans
        for (URLSpan span : urls) {
            copyBuilder.removeSpan(span);
        }

        for (URLSpan span : urls) {
            TelephoneSpan buffer = new TelephoneSpan(span.getURL(), this);
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);

            copyBuilder.setSpan(buffer, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // The view shows the copy, whose links now call back into this adapter.
        contentView.setText(copyBuilder);
    }

    /**
     * Tags the view with a MessageTag, then sets the body from column 2, prefixed with the sender
     * only when both showNames and showAddress are set.
     */
    private void bindText(QImageTextView contentView, Cursor cursor, ItemHolder itemHolder, int position, String text) {
        // Identify a message by the boolean flag, cursor and adpater position
        MessageTag message = new MessageTag();
        message.isOutgoing = itemHolder.outgoing;
        // The tag stores the adapter's shared cursor object and the list position, not a snapshot
        // of the row.
        message.cursor = cursor;
        message.position = position;
        contentView.setTag(message);

        // Prefix the body with the sender's name or address
        if (showNames && showAddress) {
            // The format string is loaded once and kept in a static field shared by every adapter
            // instance.
            if (senderFormat == null) {
                senderFormat = context.getString(2131361858);
            }

            final String address = cursor.getString(1);
            if (address != null) {
                // Looks the address up in the app-wide contact cache; a missing or empty name
                // falls back to the raw address.
                ContactInfo2 contactInfo = ContactCache2.getInstance(
                        context.getApplicationContext()).getContact(address);
                String name = null;

                if (contactInfo != null) {
                    name = contactInfo.name;
                }

                if (name != null && name.length() > 0) {
                    contentView.setContent(String.format(senderFormat, name) + cursor.getString(2));
                } else {
                    contentView.setContent(String.format(senderFormat, address) + cursor.getString(2));
                }
            } else {
                // A row without an address gets its body with no prefix.
                contentView.setContent(cursor.getString(2));
            }
        } else {
            contentView.setContent(cursor.getString(2));
        }
    }

    /**
     * Picks bubble background and text colour by theme and direction. Theme 3 reloads the theme
     * package named in preferences on every call and tries two drawable names per direction. Any
     * other theme leaves d null, so the final call clears the background.
     */
    private void applyBubbleStyle(QImageTextView v, boolean outgoing) {
        Drawable d = null;
        Resources res = context.getResources();

        switch (theme) {
            case 0:
                if (!outgoing) {
                    d = res.getDrawable(2130837574);
                    v.setTextColor(res.getColor(2131230726));
                } else {
                    d = res.getDrawable(2130837589);
                    v.setTextColor(res.getColor(2131230725));
                }
                break;
            case 1:
                if (!outgoing) {
                    d = res.getDrawable(2130837575);
                    v.setTextColor(res.getColor(2131230753));
                } else {
                    d = res.getDrawable(2130837590);
                    v.setTextColor(res.getColor(2131230752));
                }
                break;
            case 2:
                if (!outgoing) {
                    d = res.getDrawable(2130837573);
                    v.setTextColor(res.getColor(2131230783));
                } else {
                    d = res.getDrawable(2130837588);
                    v.setTextColor(res.getColor(2131230782));
                }
                break;
            case 3:
                String name = PreferenceStore.getInstance(context).getString("theme_package_name");
                ThemeManager themes = ThemeManager.getInstance(context);
                themes.loadThemePackage(name);
                if (!outgoing) {
                    d = themes.getDrawable("bg_receive");
                    if (d == null) {
                        d = themes.getDrawable("bg_received");
                    }

                    v.setTextColor(themes.getColor("conversation_received"));
                } else {
                    d = themes.getDrawable("bg_send");
                    if (d == null) {
                        d = themes.getDrawable("bg_sent");
                    }

                    v.setTextColor(themes.getColor("conversation_sent"));
                }
                break;
        }

        v.setBackgroundDrawable(d);
    }

    /**
     * Same theme switch for the date header; a theme outside 0 to 3 leaves the header unstyled.
     */
    private void applyDateStyle(TextView v) {
        Resources res = context.getResources();

        switch (theme) {
            case 0:
                v.setBackgroundResource(2130837549);
                v.setTextColor(res.getColor(2131230728));
                break;
            case 1:
                v.setBackgroundResource(2130837550);
                v.setTextColor(res.getColor(2131230754));
                break;
            case 2:
                v.setBackgroundResource(2130837548);
                v.setTextColor(res.getColor(2131230785));
                break;
            case 3:
                String name = PreferenceStore.getInstance(context).getString("theme_package_name");
                ThemeManager themes = ThemeManager.getInstance(context);
                themes.loadThemePackage(name);
                v.setTextColor(themes.getColor("conversation_date"));
                v.setBackgroundDrawable(themes.getDrawable("bg_date"));
                break;
        }
    }

    /**
     * Showing names makes every cursor row its own list row; hiding them groups rows by recipient
     * count again, which changes getCount() and the row-to-cursor mapping in getView().
     */
    public void setShowNames(boolean flag) {
        showNames = flag;
        if (showNames) {
            itemSpan = 1;
        } else {
            itemSpan = activityRef.get().getRecipientCount();
        }
    }

    /**
     * Returns true only when the theme actually changed, so a caller can tell whether the rows
     * need redrawing.
     */
    public boolean updateTheme(int theme) {
        boolean modified = false;
        if (this.theme != theme) {
            this.theme = theme;
            modified = true;
        }

        return modified;
    }

    public void setEmptyHidden(boolean hideEmpty) {
        this.hideEmpty = hideEmpty;
    }

    public void setShowAddress(boolean showAddress) {
        this.showAddress = showAddress;
    }

    /**
     * Opens any non-tel link with a VIEW intent; the extra names this package and the flag marks
     * the opened activity to be cleared when the task is reset.
     */
    private void openUrl(String url) {
        Uri fullUrl = Uri.parse(url);
        Intent generalIntent = new Intent(Intent.ACTION_VIEW, fullUrl);
        generalIntent.putExtra("com.android.browser.application_id", context.getPackageName());
        generalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(generalIntent);
    }

    /**
     * tel: links open a number dialog, any other link goes to openUrl(), and a null url does
     * nothing.
     */
    @Override
    public void onTextClicked(String url) {
        if (url != null) {
            if (url.startsWith("tel:")) {
                dialogType = DIALOG_TEL;
                // Strips the tel: prefix and formats the rest for the dialog title and the later
                // actions.
                dialogAddress = PhoneNumberUtils.formatNumber(url.substring(TelephoneSpan.TEL_PREFIX_LENGTH));

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(dialogAddress);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setOnCancelListener(this);
                // The item array depends on hasPhone(); onClick() treats index 3 as add-or-edit
                // with a phone and as copy without one.
                if (activityRef.get().hasPhone()) {
                    dialogBuilder.setItems(2131165202, this);
                } else {
                    dialogBuilder.setItems(2131165203, this);
                }
                dialog = dialogBuilder.show();
            } else {
                openUrl(url);
            }
        }
    }

    /**
     * Cancelling clears the stored number; dialogType keeps its value.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        switch (dialogType) {
            case DIALOG_TEL:
                dialogAddress = null;
            default:
                break;
        }
    }

    /**
     * Dispatches the number dialog's item index: 0 dials, 1 opens the composer with the number, 2
     * inserts a new contact, 3 adds or edits a contact when there is a phone, and 4 copies the
     * number to the clipboard.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (dialogType) {
            case DIALOG_TEL: {
                switch (which) {
                    case 0: {
                        activityRef.get().dial(dialogAddress);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(context, ComposeMessageActivity.class);
                        intent.putExtra("address", dialogAddress);
                        context.startActivity(intent);
                        break;
                    }
                    case 2: {
                        ContactUtils.insertContact(context, dialogAddress);
                        break;
                    }
                    case 3: {
                        if (activityRef.get().hasPhone()) {
                            ContactUtils.addOrEditContact(context, dialogAddress);
                            break;
                        }
                        // Without a phone this item copies the number
                    }
                    case 4: {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(dialogAddress);
                        break;
                    }
                    default:
                        break;
                }

                // Cleared after every choice, unknown indexes included.
                dialogAddress = null;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Closes the number dialog only while it is showing; the reference is dropped only in that
     * case.
     */
    public void dismissDialog() {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private final static int DIALOG_TEL = 1;

    /**
     * Cache some heavy objects
     */
    static final class ItemHolder {
        public TextView headerView;
        public TextView bodyView;
        public QImageTextView contentView;
        /**
         * Set from isResendable(); decides padding, alignment and bubble style.
         */
        public boolean outgoing;
        /**
         * List position, not cursor row.
         */
        public int position;
    }

    /**
     * Record the message information for adding or removing a message
     */
    public final class MessageTag {
        /**
         * Copied from the row holder, so the tag tells whether the message was drawn as outgoing.
         */
        public boolean isOutgoing;
        public Cursor cursor;
        public int position;
    }

}
