/*
 * Lists scheduled SMS tasks from the schedule content provider and lets the user open one, delete
 * one or many, or hand a pending one to ScheduleSmsService. onCreate reads display preferences and
 * either calls initialize at once or first routes through a password or pattern screen, whose
 * result comes back in onActivityResult. initialize builds the views and registers the content
 * observer and status receiver, and onResume then applies the theme and starts the async query
 * whose cursor feeds SmsListAdapter. Provider changes return through ChangeObserver as a debounced
 * handler message, or are deferred to onResume through needsRefresh. The mode field switches
 * between browsing (0) and multi-select (1), and lastActionId tells the shared dialog callbacks
 * which action opened them.
 */
package com.evteria.walisms.schedule;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.evteria.walisms.provider.ProviderContracts;
import cn.com.evteria.walisms.service.ScheduleSmsService;

import com.evteria.walisms.search.SmsDetailActivity;
import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.common.ExtendedItemHolder;
import com.evteria.walisms.ui.common.ListDisplaySettings;
import com.evteria.walisms.ui.common.SmsListAdapter;
import com.evteria.walisms.ui.components.BottomBar;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.ListViewExpand;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.AreaLookup;
import unnamed.ContactInfo2;
import unnamed.DrawableCache;
import unnamed.ThemeManager;

public class ScheduleTaskListActivity extends BaseActivity implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener, ListDisplaySettings {

    /**
     * Turns provider change notifications into a refresh message on the activity handler, or
     * defers them while a refresh now would disturb the user.
     */
    private final class ChangeObserver extends ContentObserver {
        public ChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // In selection mode a requery would replace the rows being ticked, and while the
            // compose screen is open nothing is visible, so both cases only set needsRefresh for
            // onResume to act on.
            if (1 == mode) {
                needsRefresh = true;
            } else if (composeOpened) {
                needsRefresh = true;
            } else {
                if (handler != null) {
                    // A change that follows a single-row delete (context item 16) is sent at once
                    // and the marker is cleared, because that delete uses token 0, which
                    // onDeleteComplete does not handle.
                    if (lastActionId == 16) {
                        lastActionId = -1;
                        handler.sendEmptyMessage(24576);
                    } else {
                        // Debounce: any pending message is dropped and a new one posted one second
                        // out, so five changes arriving within 200 ms produce a single message one
                        // second after the last of them.
                        if (handler.hasMessages(24576))
                            handler.removeMessages(24576);
                        handler.sendEmptyMessageDelayed(24576, 1000L);
                    }
                }
            }
        }
    }

    /**
     * Runs the schedule query and deletes off the main thread and delivers results back to the
     * activity.
     */
    private final class QueryHandler extends AsyncQueryHandler {

        /**
         * Held weakly so that a finished activity can be detected in onQueryComplete.
         */
        private final WeakReference<ScheduleTaskListActivity> activityRef;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            this.activityRef = new WeakReference<ScheduleTaskListActivity>((ScheduleTaskListActivity) context);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            switch (token) {
                // Only the multi-row delete is tracked here; once it finishes, the list leaves
                // selection mode and a refresh message is sent.
                case Tokens.DELETE_SELECTED_TOKEN:
                    mode = 0;
                    applyMode();
                    if (handler != null)
                        handler.sendEmptyMessage(24576);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            ScheduleTaskListActivity activity = activityRef.get();
            // A result that arrives after the activity has gone away is closed here, because no
            // adapter will take ownership of it.
            if (activity == null || activity.isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            } else {
                // The first result creates the adapter, with this activity passed as its settings
                // source. Later results only swap the cursor, and changeCursor closes the previous
                // one.
                if (firstLoad) {
                    firstLoad = false;
                    adapter = new SmsListAdapter(activity, style, activity, false, true);
                    listView.setAdapter(adapter);
                    adapter.changeCursor(cursor);
                    adapter.setSkipBodyPreview(true);
                    adapter.setShowStatus(true);
                    adapter.setAllowEmpty(false);
                } else {
                    adapter.changeCursor(cursor);
                }
                // Reports the row count to the handler as arg1 of message 24610, using 0 when the
                // query returned no cursor.
                Message userMessage = handler.obtainMessage(24610);
                if (cursor != null) {
                    userMessage.arg1 = cursor.getCount();
                } else {
                    userMessage.arg1 = 0;
                }
                handler.sendMessage(userMessage);
            }
        }

    }

    private static final class Tokens {
        /**
         * Token that marks the multi-row delete so that onDeleteComplete can tell it apart from
         * the single delete, which uses token 0.
         */
        static final int DELETE_SELECTED_TOKEN = 4105;

        private Tokens() {
        }
    }

    /**
     * Set when the header button opens the compose screen, so that ChangeObserver defers refreshes
     * until onResume clears it.
     */
    private boolean composeOpened;

    private ChangeObserver changeObserver;

    ProgressDialog progressDialog;

    private QueryHandler queryHandler;

    /**
     * Column indexes are read by position elsewhere: 0 is the id, 1 the address, 4 the status and
     * 5 the second copy of date, which is read as the schedule time.
     */
    private final String[] projection = {"_id", "address", "task", "date", "status", "date"};

    private PreferenceStore settings;

    /**
     * True until the first query result has created the adapter; onResume uses it to pick between
     * a full load and a settings-only update.
     */
    private boolean firstLoad;

    /**
     * Holds the id of the last clicked view, options item or context item. The dialog, cancel and
     * observer callbacks switch on it, so it must be set before any dialog is shown.
     */
    private int lastActionId;

    /**
     * Id and schedule time of the row whose context menu was opened last, read from columns 0 and
     * 5 in onCreateContextMenu.
     */
    private long selectedId;

    private long selectedTime;

    private StringBuilder selectionBuilder;

    private SmsListAdapter adapter;

    private int style;

    /**
     * Every refresh, count and progress message in this class goes through this handler.
     */
    Handler handler = new ScheduleTaskHandler(this);

    /**
     * Stays false until initialize runs, so onResume does nothing while the lock screen is still
     * pending.
     */
    private boolean started = false;

    private BroadcastReceiver statusReceiver;

    private TextView titleView;

    private ImageButton selectAllButton;

    private Drawable newMessageDrawable;

    private LinearLayout titleBar;

    private Drawable checkedDrawable;

    private Drawable uncheckedDrawable;

    private QLinearLayoutExpand listContainer;

    ListView listView;

    private BottomBar bottomBar;

    private int buttonTextColor;

    Context context;

    /**
     * 0 means browsing, where a tap opens the detail screen; 1 means multi-select, with the bottom
     * bar visible. applyMode must be called after each change.
     */
    private int mode;

    /**
     * Provider ids of the rows ticked in selection mode. Additions check contains first, so an id
     * appears at most once.
     */
    private ArrayList<Long> selectedIds = new ArrayList<Long>(16);

    ScrollView emptyView;

    private int fontSize;

    /**
     * First visible row saved on pause and stop and restored in onResume; -1 means nothing has
     * been saved yet.
     */
    private int savedScrollPosition = -1;

    private boolean font;

    private boolean useTextColor;

    String clearNotifyType;

    private boolean groupSmsDisplay;

    private boolean contactPhoto;

    private boolean iphoneEmoji;

    private boolean selectAll = false;

    /**
     * Set when a change arrives that could not be applied at once; the next onResume requeries and
     * clears it.
     */
    boolean needsRefresh;

    private void initialize() {
        // Applies a default only when the launching intent carried no notification type.
        if (clearNotifyType == null) {
            clearNotifyType = "cancel_schedule_sms_send_fail";
        }
        // Message 24642 is sent before the views exist, so whatever it triggers runs on a later
        // pass of the looper.
        handler.sendEmptyMessage(24642);
        started = true;
        buildLayout();
        titleView.setText(2131362338);
        setPaddedContent(listContainer);
        // The query handler and firstLoad must be ready before the observer is registered, because
        // any change notification leads to a requery through them.
        queryHandler = new QueryHandler(this);
        firstLoad = true;
        registerObserver();
        statusReceiver = new SendStatusReceiver(this);
        registerReceiver(statusReceiver, new IntentFilter("cn.com.evteria.walisms.schedule.sms.status"));
    }

    /**
     * Opens the detail screen for the tapped row. It reads the row through the adapter's cursor,
     * so it must be called with the same position the list reports.
     */
    private void openSmsDetail(int selectedPosition, View view) {
        final Cursor cursor = adapter.getCursor();
        if (cursor.moveToPosition(selectedPosition)) {
            Intent intent = new Intent(this, SmsDetailActivity.class);
            intent.putExtra("cn.com.evteria.walisms.schedule_sms", true);
            ExtendedItemHolder holder = (ExtendedItemHolder) view.getTag();
            int bodyColor = 0;
            // The row holder's state is passed on as the body colour; a row view without a holder
            // tag sends 0.
            if (holder != null) {
                bodyColor = holder.state;
            }
            final String phoneNumber = getNameFromCursor(cursor);
            intent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
            String body = adapter.getBody(cursor);
            intent.putExtra("cn.com.evteria.walisms.sms_body", body);
            long date = adapter.getDate(cursor);
            intent.putExtra("cn.com.evteria.walisms.date", date);
            intent.putExtra("cn.com.evteria.walisms.body_color", bodyColor);
            AreaLookup areaLookup = AreaLookup.getInstance(getApplicationContext());
            ContactInfo2 areaInfo = areaLookup.findAreaInfo(phoneNumber, false);
            // A contact name and person id are attached only for a real contact (personId above
            // 0), and the area only when one was found.
            if (areaInfo != null) {
                if (areaInfo.personId > 0L) {
                    intent.putExtra("cn.com.evteria.walisms.contact_name", areaInfo.name);
                    intent.putExtra("cn.com.evteria.walisms.Person_ID", areaInfo.personId);
                }
                if (areaInfo.area != null) {
                    intent.putExtra("cn.com.evteria.walisms.area", areaInfo.area);
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Cancels any pending alarm whose PendingIntent matches this action and request code.
     * AlarmManager matches on an equal Intent and request code and ignores extras, so the id cast
     * to int must equal the one used when the alarm was set.
     */
    private void cancelScheduledAlarm(long selectedId, long oldSchedule) {
        // Ids of 0 or below are skipped, so a row that was never chosen cancels nothing.
        if (selectedId > 0L) {
            try {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("cn.com.evteria.walis.action.schedule_sms");
                intent.putExtra("cn.com.evteria.walisms.schedule_id", selectedId);
                intent.putExtra("cn.com.evteria.walisms.schedule_time", oldSchedule);
                PendingIntent operation = PendingIntent.getBroadcast(context, (int) selectedId, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                am.cancel(operation);
            } catch (Exception e) {
            }
        }
    }

    final void reloadCursor() {
        // Sorts by status and then by date, so rows are grouped by status with the earliest time
        // first in each group. The result arrives in onQueryComplete.
        queryHandler.startQuery(0, null, ProviderContracts.ScheduleColumns.CONTENT_URI, projection, null, null,
                "status ASC, date ASC");
    }

    /**
     * Builds the whole view tree in code: a title bar with the header button, a list with an
     * empty-state view stacked beneath it, and a hidden bottom bar. Sizes are in dp scaled by
     * density, so 10 becomes 15 px at a density of 1.5.
     */
    private void buildLayout() {
        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        titleBar = new LinearLayout(this);
        titleBar.setId(16402);
        titleBar.setGravity(Gravity.CENTER);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        rootView.addView(titleBar, params);

        titleView = new TextView(this);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setTextSize(24f);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        params.leftMargin = (int) (10 * density);
        titleBar.addView(titleView, params);

        selectAllButton = new ImageButton(this);
        // onClick switches on id 133, which either opens compose or toggles select-all depending
        // on the mode.
        selectAllButton.setId(133);
        selectAllButton.setOnClickListener(this);
        selectAllButton.setOnTouchListener(new ButtonTouchListener());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins((int) (5 * density), (int) (5 * density), (int) (12 * density), (int) (5 * density));
        params.gravity = Gravity.CENTER_VERTICAL;
        titleBar.addView(selectAllButton, params);

        listContainer = new QLinearLayoutExpand(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,
                1.0f);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(listContainer, params);

        listView = new ListViewExpand(this);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
        params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        listContainer.addView(listView, params);

        emptyView = new ScrollView(this);
        emptyView.setFillViewport(true);
        // Starts hidden; only the list shows until something else changes its visibility.
        emptyView.setVisibility(View.GONE);
        params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        listContainer.addView(emptyView, params);
        TextView tipView = new TextView(this);
        tipView.setText(2131362341);
        tipView.setTextColor(0xFF7F7F7F);
        tipView.setPadding((int) (10 * density), (int) (10 * density), (int) (10 * density), 0);
        tipView.setTextSize(20f);
        tipView.setGravity(Gravity.CENTER);
        params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        emptyView.addView(tipView, params);

        bottomBar = new BottomBar(this, this);
        bottomBar.setVisibility(View.GONE);
        // onClick dispatches on ids 134 and 135 from this bar: 134 asks to delete the selection
        // and 135 leaves selection mode.
        bottomBar
                .setupButtons(134, 135, density, 2131361999);
        params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        rootView.addView(bottomBar, params);
        setContentView(rootView);
    }

    /**
     * Loads drawables and colours for the current style. Styles 0 to 2 use bundled resources and 3
     * uses a named custom theme; any other value leaves the fields as they were.
     */
    private void applyTheme() {
        DrawableCache cache = DrawableCache.getInstance();
        Resources resources = getResources();
        switch (style) {
        case 0:
            titleBar.setBackgroundDrawable(cache.getDrawable(this, 2130837599));
            titleView.setTextColor(resources.getColor(2131230737));
            listContainer.setBackgroundDrawable(cache.getDrawable(this, 2130837565));
            listContainer.setBackgroundImage(cache.getDrawable(this, 2130837568));
            listView.setDivider(cache.getDrawable(this, 2130837708));
            listView.setSelector(cache.getDrawable(this, 2130837562));
            newMessageDrawable = cache.getDrawable(this, 2130837619);
            bottomBar.setBackgroundDrawable(cache.getDrawable(this, 2130837546));
            bottomBar.setOkBackgroundResource(2130837571);
            bottomBar.setCancelBackground(cache.getDrawable(this, 2130837571));
            buttonTextColor = resources.getColor(2131230746);
            checkedDrawable = cache.getDrawable(this, 2130837635);
            uncheckedDrawable = cache.getDrawable(this, 2130837651);
            break;
        case 1:
            titleBar.setBackgroundDrawable(cache.getDrawable(this, 2130837600));
            titleView.setTextColor(resources.getColor(2131230762));
            listContainer.setBackgroundDrawable(cache.getDrawable(this, 2130837566));
            listView.setDivider(cache.getDrawable(this, 2130837709));
            listView.setSelector(cache.getDrawable(this, 2130837563));
            listContainer.setBackgroundImage(cache.getDrawable(this, 2130837569));
            newMessageDrawable = cache.getDrawable(this, 2130837620);
            bottomBar.setBackgroundDrawable(cache.getDrawable(this, 2130837547));
            bottomBar.setOkBackgroundResource(2130837572);
            bottomBar.setCancelBackground(cache.getDrawable(this, 2130837572));
            buttonTextColor = resources.getColor(2131230772);
            checkedDrawable = cache.getDrawable(this, 2130837636);
            uncheckedDrawable = cache.getDrawable(this, 2130837652);
            break;
        case 2:
            titleBar.setBackgroundDrawable(cache.getDrawable(this, 2130837598));
            titleView.setTextColor(resources.getColor(2131230794));
            listContainer.setBackgroundDrawable(cache.getDrawable(this, 2130837564));
            listView.setDivider(cache.getDrawable(this, 2130837707));
            listView.setSelector(cache.getDrawable(this, 2130837561));
            listContainer.setBackgroundImage(cache.getDrawable(this, 2130837567));
            newMessageDrawable = cache.getDrawable(this, 2130837618);
            bottomBar.setBackgroundDrawable(cache.getDrawable(this, 2130837545));
            bottomBar.setOkBackgroundResource(2130837570);
            bottomBar.setCancelBackground(cache.getDrawable(this, 2130837570));
            buttonTextColor = resources.getColor(2131230803);
            checkedDrawable = cache.getDrawable(this, 2130837634);
            uncheckedDrawable = cache.getDrawable(this, 2130837650);
            break;
        case 3:
            // custom theme, resources looked up by name
            ThemeManager manager = ThemeManager.getInstance(getApplicationContext());
            titleBar.setBackgroundDrawable(manager.getDrawable("bg_top"));
            titleView.setTextColor(manager.getColor("title"));
            listContainer.setBackgroundDrawable(manager.getDrawable("bg_main"));
            listView.setDivider(manager.getDrawable("list_divider"));
            listView.setSelector(manager.getDrawable("bg_listitem_selector"));
            listContainer.setBackgroundImage(manager.getTailDrawable("bg_main_tail"));
            newMessageDrawable = manager.getDrawable("button_new_message");
            bottomBar.setBackgroundDrawable(manager.getDrawable("bg_bottom"));
            bottomBar.setOkBackground(manager.getDrawable("bg_ok_contact"));
            bottomBar.setCancelBackground(manager.getDrawable("bg_ok_contact"));
            buttonTextColor = manager.getColor("bg_button_contact");
            checkedDrawable = manager.getDrawable("contact_checked");
            uncheckedDrawable = manager.getDrawable("contact_uncheck");
            break;
        default:
            break;
        }
        // OK text starts grey; updateSelectionCount passes grey and buttonTextColor on to the bar
        // along with the selected count.
        bottomBar.setOkTextColor(Color.GRAY);
        bottomBar.setCancelTextColor(buttonTextColor);
        // Must run last, because applyMode sets the header button from the drawables loaded just
        // above.
        applyMode();
    }

    /**
     * Syncs the bar, the header button and the adapter with mode. Entering mode 1 resets selectAll
     * and shows a count of 0, but does not clear selectedIds.
     */
    private void applyMode() {
        switch (mode) {
        case 0:
            bottomBar.setVisibility(View.GONE);
            selectAllButton.setBackgroundDrawable(newMessageDrawable);
            if (adapter != null) {
                adapter.setSelectionMode(false);
            }
            break;
        case 1:
            selectAll = false;
            bottomBar.setVisibility(View.VISIBLE);
            selectAllButton.setBackgroundDrawable(uncheckedDrawable);
            updateSelectionCount(0);
            if (adapter != null) {
                adapter.setSelectionMode(true);
            }
            break;
        default:
            break;
        }
    }

    private void registerObserver() {
        // The Handler is created on the calling thread, so onChange runs on the main thread
        // alongside the rest of the activity.
        changeObserver = new ChangeObserver(new Handler());
        ContentResolver resolver = getContentResolver();
        // true also reports changes to child URIs such as a single task's row.
        resolver.registerContentObserver(ProviderContracts.ScheduleColumns.CONTENT_URI, true, changeObserver);
    }

    @Override
    public String getNameFromCursor(Cursor cursor) {
        // Turns a list of recipients into display text, for example "123;456" becomes "123 456". A
        // null address is returned unchanged.
        String address = cursor.getString(1);
        if (address != null && address.contains(";")) {
            address = address.replace(";", " ");
        }
        return address;
    }

    public void updateSelectionCount(int selectedCount) {
        bottomBar.updateOkButton(selectedCount, Color.GRAY, buttonTextColor);
    }

    /**
     * Selecting all adds every id from the cursor, skipping ones already present, and paints the
     * check icon on the row views currently on screen. Clearing empties the list and lets the
     * adapter redraw every row unchecked.
     */
    public void setAllSelected(boolean selectAll) {
        if (selectAll) {
            final int count = adapter.getCount();
            final int listCount = listView.getCount();
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            for (int i = 0; i < count; i++) {
                Cursor cursor = adapter.getCursor();
                if (cursor.moveToPosition(i)) {
                    long id = cursor.getLong(0);
                    if (!selectedIds.contains(id)) {
                        selectedIds.add(id);
                    }
                }
                // Rows that scroll into view later are expected to be drawn checked through
                // isSelected, since only attached child views can be reached here.
                if (i >= firstVisiblePosition) {
                    for (int position = firstVisiblePosition; position < listCount; position++) {
                        View view = listView.getChildAt(position - firstVisiblePosition);
                        if (view != null) {
                            ExtendedItemHolder holder = (ExtendedItemHolder) view.getTag();
                            if (holder != null && holder.rightIconView != null) {
                                holder.rightIconView.setBackgroundDrawable(checkedDrawable);
                            }
                        }
                    }
                }
            }
        } else {
            selectedIds.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isSelected(long itemId) {
        // Part of ListDisplaySettings: tells the adapter whether a row id is ticked, so recycled
        // rows draw the right icon.
        if (selectedIds != null) {
            return selectedIds.contains(itemId);
        } else {
            return false;
        }
    }

    @Override
    public void clearSelection() {
        if (selectedIds != null) {
            selectedIds.clear();
        }
    }

    @Override
    public Drawable getUncheckDrawable() {
        return uncheckedDrawable;
    }

    @Override
    public Drawable getCheckedDrawable() {
        return checkedDrawable;
    }

    @Override
    public int getFontSize() {
        return fontSize;
    }

    @Override
    public boolean isShowArea() {
        // Area text is never shown in this list.
        return false;
    }

    @Override
    public Context getAppContext() {
        return this;
    }

    @Override
    public boolean isGroupSms() {
        return groupSmsDisplay;
    }

    @Override
    public boolean isContactPhoto() {
        return contactPhoto;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        // Request codes 513 and 529 come from the password and pattern screens started in
        // onCreate. Success performs the full setup at once, and any other result closes the list.
        case 513:
        case 529:
            if (Activity.RESULT_OK == resultCode) {
                AppUtils.clearAppReleaseListener(getApplicationContext());
                initialize();
                applyTheme();
                reloadCursor();
                handler.sendEmptyMessage(20488);
            } else {
                finish();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the multi-delete dialog with back leaves selection mode, just as the negative
        // button does.
        switch (lastActionId) {
        case 134:
            mode = 0;
            applyMode();
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (lastActionId) {
        case 16:
            // Deletes the row chosen in the context menu. Its refresh comes through
            // ChangeObserver, which checks lastActionId 16.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                queryHandler.startDelete(0, null, ContentUris.withAppendedId(ProviderContracts.ScheduleColumns.CONTENT_URI, selectedId),
                        null, null);
            }
            break;
        case 134:
            if (DialogInterface.BUTTON_POSITIVE == which) {
                // Message 24578 goes out before the delete starts, and the multi-row path ends in
                // onDeleteComplete.
                handler.sendEmptyMessage(24578);
                // The builder is reused across deletes, so it is emptied first to avoid carrying
                // ids from an earlier selection.
                if (selectionBuilder == null) {
                    selectionBuilder = new StringBuilder(128);
                } else {
                    selectionBuilder.delete(0, selectionBuilder.length());
                }
                selectionBuilder.append("_id");
                selectionBuilder.append(" IN(");
                // Joins the ids with commas, for example [4, 9, 12] gives "_id IN(4,9,12)".
                final int size = selectedIds.size();
                for (int i = 0; i < size; i++) {
                    selectionBuilder.append(selectedIds.get(i));
                    if (i < size - 1) {
                        selectionBuilder.append(',');
                    }
                }
                selectionBuilder.append(")");
                queryHandler.startDelete(Tokens.DELETE_SELECTED_TOKEN, null,
                        ProviderContracts.ScheduleColumns.CONTENT_URI, selectionBuilder.toString(), null);
            } else {
                mode = 0;
                applyMode();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View view) {
        // Recorded first so that any dialog opened below knows which button opened it.
        lastActionId = view.getId();
        switch (lastActionId) {
        case 133:
            // In browsing mode the header button opens compose and sets composeOpened, so provider
            // changes wait for onResume.
            if (mode == 0) {
                Intent startCompose = new Intent(this, ComposeScheduleTaskActivity.class);
                startActivity(startCompose);
                composeOpened = true;
            } else {
                if (selectAll) {
                    updateSelectionCount(0);
                    selectAll = false;
                    selectAllButton.setBackgroundDrawable(uncheckedDrawable);
                } else {
                    selectAll = true;
                    selectAllButton.setBackgroundDrawable(checkedDrawable);
                    if (adapter != null) {
                        // The count is taken from the adapter before setAllSelected fills
                        // selectedIds, so the bar shows every row at once.
                        updateSelectionCount(adapter.getCount());
                    }
                }
                setAllSelected(selectAll);
            }
            break;
        case 134: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(2131362355);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(true);
            // This activity handles cancel, positive and negative, and lastActionId 134 routes
            // them to the multi-delete branch.
            builder.setOnCancelListener(this);
            builder.setPositiveButton(2131361960, this);
            builder.setNegativeButton(2131361961, this);
            // Shows how many rows will be deleted, with 0 if nothing has been ticked.
            final int selectedCount = selectedIds != null ? selectedIds.size() : 0;
            builder.setMessage(String.format(getString(2131362356), selectedCount));
            builder.show();
        }
            break;
        case 135:
            mode = 0;
            applyMode();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        lastActionId = menuItem.getItemId();
        switch (lastActionId) {
        case 16: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(true);
            builder.setTitle(2131361953);
            builder.setPositiveButton(2131361960, this);
            // The negative button has no listener, so declining only dismisses the dialog.
            builder.setNegativeButton(2131361961, null);
            builder.setMessage(2131362354);
            builder.show();
        }
            break;
        case 68: {
            // The pending alarm is cancelled first, and the same id and time are then handed to
            // the service, so both paths work on the same task.
            cancelScheduledAlarm(selectedId, selectedTime);
            Intent intent = new Intent(this, ScheduleSmsService.class);
            intent.putExtra("cn.com.evteria.walisms.schedule_id", selectedId);
            intent.putExtra("cn.com.evteria.walisms.schedule_time", selectedTime);
            startService(intent);
        }
            break;
        default:
            break;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PreferenceStore.getInstance(this);
        // Display settings are read once here; onResume compares fresh values with these to decide
        // whether rows must be redrawn.
        style = settings.getInt("style", 2);
        fontSize = settings.getInt("font_size", 16);
        groupSmsDisplay = settings.getBoolean("group_sms_diaplay", true);
        contactPhoto = settings.getBoolean("contact_photo", false);
        font = settings.getBoolean("font", false);
        useTextColor = settings.getBoolean("text_color", false);
        iphoneEmoji = settings.getBoolean("iphone_emoji", false);
        context = this;
        Intent intent = getIntent();
        // Launches from inside the app skip the lock check; outside launches may have to pass the
        // password or pattern screen first.
        boolean internal = intent.getBooleanExtra("cn.com.evteria.walisms.internal", false);
        clearNotifyType = intent.getStringExtra("cn.com.evteria.walisms.clear_notify_type");
        if (!internal) {
            // 0: no lock, 1: password, 2: pattern
            switch (settings.getInt("secure_mode", 0)) {
            case 0:
                initialize();
                break;
            case 1:
                Intent startPin = new Intent(this, ConfirmLockPassword.class);
                startActivityForResult(startPin, 513);
                break;
            case 2:
                Intent intent4Pattern = new Intent(this, ConfirmLockPattern.class);
                startActivityForResult(intent4Pattern, 529);
                break;
            default:
                break;
            }
        } else {
            initialize();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info;
        // Only adapter-backed views supply this info type; for any other source the menu is left
        // without items.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        Cursor cursor = (Cursor) listView.getAdapter().getItem(info.position);
        if (cursor != null && !cursor.isClosed()) {
            selectedId = cursor.getLong(0);
            // Column 5 is the second date column, kept as the time that the alarm and service use.
            selectedTime = cursor.getLong(5);
            menu.setHeaderTitle(getNameFromCursor(cursor));
            menu.add(0, 16, 0, 2131361898);
            // The send-now entry (68) is offered only for rows whose status column is 0.
            final int state = cursor.getInt(4);
            if (0 == state) {
                menu.add(0, 68, 0, 2131362353);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 14 opens compose for a result and item 13 enters selection mode; both are handled
        // in onOptionsItemSelected.
        menu.add(0, 14, 0, 2131361893).setIcon(2130837742);
        menu.add(0, 13, 0, 2131361899).setIcon(2130837740);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each registration is undone only if initialize created it, since a locked launch that
        // was refused never registered anything.
        if (changeObserver != null) {
            getContentResolver().unregisterContentObserver(changeObserver);
            changeObserver = null;
        }
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        if (adapter != null) {
            // The adapter owns the cursor, so it is closed here before the adapter is released.
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
            adapter.release();
            adapter = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (0 == mode) {
            openSmsDetail(position, view);
        } else {
            ExtendedItemHolder holder = (ExtendedItemHolder) view.getTag();
            final long itemId = adapter.getItemId(position);
            int selectedCount = 0;
            if (holder != null) {
                // While select-all is on, a tap only removes that row and turns the flag off;
                // tapping a row that is not in the list just turns the flag off. For example, with
                // 3 rows selected, tapping one leaves 2 and shows 2.
                if (selectAll) {
                    if (selectedIds.contains(itemId)) {
                        selectedIds.remove(itemId);
                        holder.rightIconView.setBackgroundDrawable(uncheckedDrawable);
                    }
                    selectAllButton.setBackgroundDrawable(uncheckedDrawable);
                    selectAll = false;
                    selectedCount = selectedIds.size();
                } else {
                    // Boxed explicitly so that ArrayList.remove(Object) removes the value rather
                    // than treating it as an index.
                    if (selectedIds.contains(itemId)) {
                        selectedIds.remove((Long) itemId);
                        holder.rightIconView.setBackgroundDrawable(uncheckedDrawable);
                    } else {
                        selectedIds.add(itemId);
                        holder.rightIconView.setBackgroundDrawable(checkedDrawable);
                    }
                    selectedCount = selectedIds.size();
                }
                // The header button shows checked only when every row in the adapter is ticked.
                if (selectedCount == adapter.getCount()) {
                    selectAllButton.setBackgroundDrawable(checkedDrawable);
                } else {
                    selectAllButton.setBackgroundDrawable(uncheckedDrawable);
                }
                updateSelectionCount(selectedCount);
            }
            view.invalidate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In selection mode, search and menu are swallowed and the first back press leaves the
        // mode instead of closing the screen.
        if (1 == mode) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH || KeyEvent.KEYCODE_MENU == keyCode) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                    mode = 0;
                    applyMode();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        lastActionId = menuItem.getItemId();
        switch (lastActionId) {
        case 14:
            startActivityForResult(new Intent(this, ComposeScheduleTaskActivity.class), 12299);
            return true;
        case 13:
            mode = 1;
            applyMode();
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (listView != null) {
            savedScrollPosition = listView.getFirstVisiblePosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (started) {
            // firstLoad is still true until the first query completes, so this is the first
            // showing: theme, then query.
            if (firstLoad) {
                applyTheme();
                reloadCursor();
            } else if (adapter != null) {
                int newStyle = settings.getInt("style", 2);
                newStyle = AppUtils.resolveThemeStyle(getApplicationContext());
                // setDisplayMode reports whether the style changed, which alone is enough to
                // trigger a redraw.
                boolean changed = adapter.setDisplayMode(newStyle);
                style = newStyle;
                boolean settingsChanged = false;
                int newSize = settings.getInt("font_size", 16);
                if (newSize != fontSize) {
                    fontSize = newSize;
                    settingsChanged = true;
                }
                boolean newFont = settings.getBoolean("font", false);
                if (font != newFont) {
                    font = newFont;
                    settingsChanged = true;
                }
                boolean newText = settings.getBoolean("text_color", false);
                if (newText != useTextColor) {
                    useTextColor = newText;
                    settingsChanged = true;
                }
                boolean newGroup = settings.getBoolean("group_sms_diaplay", true);
                if (newGroup != groupSmsDisplay) {
                    groupSmsDisplay = newGroup;
                    settingsChanged = true;
                }
                boolean newPhoto = settings.getBoolean("contact_photo", false);
                if (newPhoto != contactPhoto) {
                    contactPhoto = newPhoto;
                    settingsChanged = true;
                }
                // Coming back from compose re-enables immediate refreshes from ChangeObserver.
                if (composeOpened) {
                    composeOpened = false;
                }

                // A requery rebuilds every row, so it covers any settings changes and no separate
                // redraw is needed.
                if (needsRefresh) {
                    needsRefresh = false;
                    reloadCursor();
                } else if (settingsChanged || changed) {
                    adapter.notifyDataSetChanged();
                }
                // Reapplied on every resume so that a theme change made in another screen takes
                // effect here.
                applyTheme();
            }
            // Restores the row saved in onPause or onStop; -1 means nothing has been saved yet.
            if (listView != null && savedScrollPosition != -1) {
                listView.setSelection(savedScrollPosition);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved here as well as in onPause, so the later of the two calls decides the restored
        // row.
        if (listView != null) {
            savedScrollPosition = listView.getFirstVisiblePosition();
        }
    }

    @Override
    public boolean isUseFont() {
        return font;
    }

    @Override
    public boolean isUseTextColor() {
        return useTextColor;
    }

    @Override
    public boolean isIphoneEmoji() {
        return iphoneEmoji;
    }

}
