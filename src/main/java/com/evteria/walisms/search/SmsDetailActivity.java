/*
 * Shows one SMS on a screen built entirely in code. A header holds an optional contact photo, the
 * name and the number with its area, and below it a bubble holds the date and a scrolling body.
 * onCreate reads display preferences, builds the views, fills them from Intent extras and, for
 * messages not on the SIM, marks the message read in the background. onResume re-applies the color
 * style each time. The options menu offers delete, reply and forward. Delete confirms first and
 * comes back through onClick. Reply opens the conversation for the number. Forward opens the
 * composer with the body and, when one is found, a voice attachment's link and path.
 */
package com.evteria.walisms.search;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.walisms.R;
import cn.com.evteria.walisms.SmsConversationActivity;
import cn.com.evteria.walisms.provider.MmsPartHelper;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.AppUtils;
import unnamed.ContactPhotoCache;
import unnamed.DateUtils;
import unnamed.DrawableCache;
import unnamed.FontManager;
import unnamed.ThemeManager;
import android.provider.Telephony;

/**
 * Acts as its own dialog click listener, so the delete confirmation's positive button lands in
 * onClick.
 */
public class SmsDetailActivity extends BaseActivity implements DialogInterface.OnClickListener {
    private PreferenceStore preferences;
    /**
     * These display settings are read in onCreate before buildLayout, which uses fontSize,
     * useBoldFont and customTypeface.
     */
    private boolean showContactPhoto;
    private int fontSize;
    private boolean useBoldFont;
    private Typeface customTypeface;
    /**
     * Color passed in the intent; 0 means use the current style's default body color.
     */
    private int bodyColor;
    /**
     * Set to this in onCreate and read by MarkReadThread.
     */
    Context context;
    private QLinearLayoutExpand bodyContainer;
    private LinearLayout headerLayout;
    private ImageView avatarView;
    private TextView nameView;
    private TextView areaView;
    private TextView dateView;
    private TextView bodyView;
    /**
     * Given to the header so the body container can be placed below it with a RelativeLayout.BELOW
     * rule; it must not clash with another view id in the main layout.
     */
    private final int headerViewId = 0x22;
    private long personId;
    private String phoneNumber;
    private String contactName;
    private String area;
    private long threadId;
    private boolean isScheduleSms;
    private boolean isSimSms;
    /**
     * Package-private so MarkReadThread and SimSmsDeleteThread can read it; 0 when the extra is
     * missing.
     */
    long messageId;
    /**
     * Starts at 0 and is set to 1 only when prepareForward finds a stored file path for the body's
     * voice link.
     */
    protected int forwardStatus = 0;
    /**
     * Filled lazily by prepareForward. While the URL is null, the next forward repeats the lookup;
     * once set, it is reused.
     */
    protected String forwardAudioUrl;
    protected String forwardAudioPath;
    /**
     * Message text with CRLF turned into LF; never null after readIntentExtras.
     */
    private String body;

    /**
     * Starts the read-marking on a worker thread so the provider update stays off the UI thread.
     */
    private void markAsRead() {
        MarkReadThread readThread = new MarkReadThread(this);
        readThread.start();
    }

    /**
     * Fills the header and body views from the Intent, so buildLayout must already have created
     * them and preferences must be set for the show_area lookup. Missing long extras become 0.
     */
    private void readIntentExtras(Intent intent) {
        isScheduleSms = intent.getBooleanExtra("cn.com.evteria.walisms.schedule_sms", false);
        isSimSms = intent.getBooleanExtra("cn.com.evteria.walisms.sim_sms", false);
        phoneNumber = intent.getStringExtra("cn.com.evteria.walisms.phone_number");
        contactName = intent.getStringExtra("cn.com.evteria.walisms.contact_name");
        messageId = intent.getLongExtra("cn.com.evteria.walisms.message_id", 0L);
        personId = intent.getLongExtra("cn.com.evteria.walisms.Person_ID", 0L);
        threadId = intent.getLongExtra("cn.com.evteria.walisms..Thread_ID", 0L);
        
        // Falls back to the number when the name is null, empty or only spaces.
        if (contactName != null && contactName.trim().length() > 0) {
            nameView.setText(contactName);
        } else {
            nameView.setText(phoneNumber);
        }
        area = intent.getStringExtra("cn.com.evteria.walisms.area");
        final boolean showArea = preferences.getBoolean("show_area", true);
        // Hiển thị khu vực
        if (area != null && area.trim().length() > 0 && showArea) {
            // For example, number 5550100 with area North shows as 5550100(North). With no area,
            // or with show_area off, only the number is shown.
            areaView.setText(phoneNumber + "(" + area + ")");
        } else {
            areaView.setText(phoneNumber);
        }
        long sentDate = intent.getLongExtra("cn.com.evteria.walisms.date", 0);
        // The current time is passed as the reference for formatting; a missing date extra gives
        // 0.
        String dateStr = DateUtils.formatTimeOrFullDate(sentDate, System.currentTimeMillis());
        dateView.setText(dateStr);
        // Nội dung tin nhắn
        body = intent.getStringExtra("cn.com.evteria.walisms.sms_body");
        if (body != null) {
            // CRLF becomes LF so each line break shows once. A null body becomes empty so setText
            // and forwarding always get a string.
            body = body.replace("\r\n", "\n");
        } else {
            body = "";
        }
        bodyColor = intent.getIntExtra("cn.com.evteria.walisms.body_color", 0);
        bodyView.setText(body);
    }

    /**
     * Looks for a voice link in the body and, if one is found, a local file path among the
     * message's MMS parts. It does the lookup only while forwardAudioUrl is null. On any miss it
     * resets the URL to null, so the caller forwards text only.
     */
    private void prepareForward(String body) {
        if (forwardAudioUrl == null) {
            this.forwardStatus = 0;
            forwardAudioUrl = AppUtils.extractVmUrl(body);
            if (forwardAudioUrl != null && forwardAudioUrl.length() > 0)  {
                // Lấy đường dẫn
                Cursor cursor = MmsPartHelper.queryPartsByMessage(this, threadId, messageId);
                if (cursor != null && cursor.moveToFirst()) {
                    forwardAudioPath = cursor.getString(1);
                    if (forwardAudioPath != null && forwardAudioPath.length() > 0) {
                        this.forwardStatus = 1;
                    } else {
                        forwardAudioUrl = null;
                    }
                } else {
                    forwardAudioUrl = null;
                }
                // The cursor is closed whether or not it had a row.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * Colors the header texts, the backgrounds and the body from the style preference, which
     * defaults to 2. Styles 0 to 2 use bundled resources; style 3 takes colors and drawables from
     * ThemeManager. Any other value leaves the header and backgrounds as they are and sets the
     * body to bodyColor unchanged.
     */
    private void applyColorScheme() {
        final int style = preferences.getInt("style", 2);
        // A nonzero color from the intent wins over every style's default body color.
        int color = bodyColor;
        final Resources r = getResources();
        DrawableCache dc = DrawableCache.getInstance();
        switch (style) {
        case 0:
            nameView.setTextColor(r.getColor(R.color.style_ip_detail_name));
            areaView.setTextColor(r.getColor(R.color.style_ip_detail_area));
            dateView.setTextColor(r.getColor(R.color.style_ip_detail_date));
            if (bodyColor == 0) {
                color = r.getColor(R.color.style_ip_detail_body);
            }
            headerLayout.setBackgroundDrawable(dc.getDrawable(this, R.drawable.ip_detail_header_bg));
            bodyContainer.setBackgroundDrawable(dc.getDrawable(this, R.drawable.ip_message_bubble_left));
            bodyContainer.setBackgroundImage(dc.getDrawable(this, R.drawable.ip_message_bubble_left_tail));
            break;
        case 1:
            nameView.setTextColor(r.getColor(R.color.style_q_detail_name));
            areaView.setTextColor(r.getColor(R.color.style_q_detail_area));
            dateView.setTextColor(r.getColor(R.color.style_q_detail_date));
            if (bodyColor == 0) {
                color = r.getColor(R.color.style_q_detail_body);
            }
            headerLayout.setBackgroundDrawable(dc.getDrawable(this, R.drawable.style_q_detail_header_bg));
            bodyContainer.setBackgroundDrawable(dc.getDrawable(this, R.drawable.style_q_message_bubble_left));
            bodyContainer.setBackgroundImage(dc.getDrawable(this, R.drawable.style_q_message_bubble_left_tail));
            break;
        case 2:
            nameView.setTextColor(r.getColor(R.color.style_green_detail_name));
            areaView.setTextColor(r.getColor(R.color.style_green_detail_area));
            dateView.setTextColor(r.getColor(R.color.style_green_detail_date));
            if (bodyColor == 0) {
                color = r.getColor(R.color.style_green_detail_body);
            }
            headerLayout.setBackgroundDrawable(dc.getDrawable(this, R.drawable.style_green_detail_header_bg));
            bodyContainer.setBackgroundDrawable(dc.getDrawable(this, R.drawable.style_green_message_bubble_left));
            bodyContainer.setBackgroundImage(dc.getDrawable(this, R.drawable.style_green_message_bubble_left_tail));
            break;
        case 3:
            ThemeManager ts = ThemeManager.getInstance(getApplicationContext());
            nameView.setTextColor(ts.getColor("conversation_name"));
            areaView.setTextColor(ts.getColor("conversation_number"));
            dateView.setTextColor(ts.getColor("incomming_message_date"));
            if (bodyColor == 0) {
                color = ts.getColor("incomming_message");
            }
            headerLayout.setBackgroundDrawable(ts.getDrawable("bg_top"));
            bodyContainer.setBackgroundDrawable(ts.getDrawable("bg_main"));
            bodyContainer.setBackgroundImage(ts.getTailDrawable("bg_main_tail"));
            break;
        }
        bodyView.setTextColor(color);
    }

    /**
     * Builds the view tree in code: a RelativeLayout holding the header row and, below it, the
     * bubble with the date and a scrolling body. Sizes are dp values multiplied by density, so 48
     * at density 1.5 gives 72 pixels. This must run before readIntentExtras and applyColorScheme,
     * which use the views it creates.
     */
    private void buildLayout() {
        RelativeLayout mainLayout = new RelativeLayout(this);
        // Tạo layout cho banner
        headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setId(headerViewId);
        RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.addView(headerLayout, rlParam);
        // Avatar
        avatarView = new ImageView(this);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density));
        llParam.setMargins((int) (5 * density), (int) (10 * density), 0, (int) (10 * density));
        llParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        headerLayout.addView(avatarView, llParam);
        // Thẻ bọc tên và khu vực
        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the name and number column take the row's remaining width beside the
        // avatar.
        llParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
        llParam.gravity = Gravity.CENTER;
        llParam.leftMargin = (int) (8 * density);
        headerLayout.addView(infoLayout, llParam);
        // Tên
        nameView = new TextView(this);
        nameView.setTextSize(16);
        nameView.setSingleLine(true);
        llParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        llParam.leftMargin = (int) (8 * density);
        infoLayout.addView(nameView, llParam);
        // Khu vực
        areaView = new TextView(this);
        areaView.setTextSize(14);
        areaView.setSingleLine(true);
        llParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        llParam.leftMargin = (int) (8 * density);
        infoLayout.addView(areaView, llParam);
        // Thẻ bọc ngày gửi và nội dung tin nhắn
        bodyContainer = new QLinearLayoutExpand(this);
        bodyContainer.setOrientation(LinearLayout.VERTICAL);
        rlParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Anchors the bubble below the header by its id.
        rlParam.addRule(RelativeLayout.BELOW, headerViewId);
        mainLayout.addView(bodyContainer, rlParam);
        // Ngày gửi
        dateView = new TextView(this);
        dateView.setSingleLine(true);
        dateView.setTextSize(16);
        llParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        llParam.leftMargin = (int) (8 * density);
        bodyContainer.addView(dateView, llParam);
        // Scroll view
        ScrollView scrollView = new ScrollView(this);
        llParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        bodyContainer.addView(scrollView, llParam);
        // Nội dung tin nhắn
        bodyView = new TextView(this);
        // Bold is applied only when a custom typeface exists, and then the text is 2 sp larger, so
        // 16 becomes 18.
        if (useBoldFont && customTypeface != null) {
            bodyView.setTypeface(customTypeface, Typeface.BOLD);
            bodyView.setTextSize(fontSize + 2);
        } else {
            bodyView.setTextSize(fontSize);
        }
        // Links are found when text is set, so the mask must be in place before readIntentExtras
        // calls setText.
        bodyView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
        llParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f);
        llParam.leftMargin = (int) (8 * density);
        llParam.rightMargin = (int) (8 * density);
        scrollView.addView(bodyView, llParam);
        setContentView(mainLayout);
    }
    
    /**
     * Scheduled messages get no items. SIM messages get delete and forward but no reply. Item ids
     * 1, 8 and 9 must match the cases in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isScheduleSms) {
            MenuItem item = null;
            item = menu.add(0, 1, 0, R.string.bt_delete_sms);
            item.setIcon(R.drawable.bt_delete_sms_menu);
            if (!isSimSms) {
                item = menu.add(0, 8, 0, R.string.bt_reply_sms);
                item.setIcon(R.drawable.bt_reply_sms_menu2);
            }
            item = menu.add(0, 9, 0, R.string.bt_forward);
            item.setIcon(R.drawable.bt_forward_menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent = null;
        AlertDialog.Builder builder = null;
        switch (item.getItemId()) {
        case 1:
            // Xoá tin nhắn
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.delete_sms_messages);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.yes, this);
            builder.setNegativeButton(R.string.no, null);
            builder.setMessage(R.string.delete_sms_messages_alert);
            builder.show();
            break;
        case 8:
            // Trả lời
            threadId = Telephony.Threads.getOrCreateThreadId(this, phoneNumber);
            intent = new Intent(this, SmsConversationActivity.class);
            intent.putExtra("cn.com.evteria.walisms..Thread_ID", threadId);
            intent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
            intent.putExtra("cn.com.evteria.walisms.OpenIM", "cn.com.evteria.walisms");
            // Name and area are added only when known.
            if (contactName != null) {
                intent.putExtra("cn.com.evteria.walisms.contact_name", contactName);
            }
            intent.putExtra("cn.com.evteria.walisms.Person_ID", personId);
            if (area != null) {
                intent.putExtra("cn.com.evteria.walisms.area", area);
            }
            startActivity(intent);
            // Finishing removes this screen, so Back from the conversation does not return here.
            finish();
            break;
        case 9:
            // Chuyển tiếp
            intent = new Intent(this, ComposeMessageActivity.class);
            // prepareForward decides whether a voice attachment goes along; when none is found,
            // only the text body is forwarded.
            prepareForward(body);
            if (forwardAudioUrl != null) {
                intent.putExtra("cn.com.evteria.walisms.ComposeMessageActivity.forward_audio_sms_url", forwardAudioUrl);
                intent.putExtra("cn.com.evteria.walisms.ComposeMessageActivity.forward_audio_sms_path", forwardAudioPath);
            }
            intent.putExtra("cn.com.evteria.walisms.internal", true);
            intent.putExtra("cn.com.evteria.walisms.sms_body", body);
            startActivity(intent);
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    
    /**
     * Order matters: preferences are read before buildLayout, and buildLayout runs before
     * readIntentExtras fills its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        preferences = PreferenceStore.getInstance(this);
        showContactPhoto = preferences.getBoolean("contact_photo", false);
        fontSize = preferences.getInt("font_size", 16);
        useBoldFont = preferences.getBoolean("font", false);
        FontManager fm = FontManager.getInstance(getApplicationContext());
        customTypeface = fm.getTypeface();
        buildLayout();
        setPaddedContent(bodyContainer);
        readIntentExtras(getIntent());
        // A SIM message's id is its index on the card, not the id of a message in the phone's store.
        if (!isSimSms) {
            markAsRead();
        }
        if (showContactPhoto) {
            ContactPhotoCache cache = ContactPhotoCache.getInstance();
            avatarView.setImageBitmap(cache.getPhoto(this, personId));
        } else {
            // With photos off, the avatar takes no space in the header.
            avatarView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles only the delete dialog's positive button, since the negative button has no listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // Có
            if (isSimSms) {
                // SIM deletion goes through SimSmsDeleteThread, which sets RESULT_OK and finishes.
                // Phone-store deletion runs here on the calling thread and finishes without
                // setting a result.
                SimSmsDeleteThread deleteThread = new SimSmsDeleteThread(this);
                deleteThread.start();
            } else {
                Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                getContentResolver().delete(uri, null, null);
                finish();
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Colors are applied on every resume, not only in onCreate, so a style changed elsewhere
        // shows when this screen returns.
        applyColorScheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        preferences = null;
    }
}
