/*
 * Shows incoming SMS and MMS messages in a popup activity where the user can page through unread
 * messages, reply, delete, dismiss or open the full conversation, and have a message read aloud.
 * onCreate reads preferences and launch extras, builds the whole view tree in code, and seeds an
 * SmsPopupViewFlipper with the launching message plus other unread ones; it then styles the popup
 * and fills the header. Every action works on the message the flipper currently shows.
 * refreshViews copies that message's name, number and date into fields, and resolveIds copies its
 * thread id, stored message id and MMS flag before delete or dismiss. Speech runs on a separate
 * thread and reports back through SynthesizerPlayerListener callbacks that post numbered messages
 * to handler. A broadcast receiver and an optional shake detector are registered in onCreate and
 * released on close or destroy.
 */
package com.evteria.walisms.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.walisms.CharCounterWatcher;
import cn.com.evteria.walisms.SmsActivity;
import cn.com.evteria.walisms.SmsConversationActivity;
import cn.com.evteria.walisms.service.NotificationHelper;

import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.evteria.sms.pop.PopView;
import com.evteria.sms.pop.PopupViewFlipper;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.ButtonTouchListener;

import unnamed.AppUtils;
import unnamed.ContactCache2;
import unnamed.ContactInfo2;
import unnamed.DateUtils;
import unnamed.DrawableCache;
import unnamed.MessageInfo;
import unnamed.PhoneNumber;
import unnamed.ShakeDetector;
import unnamed.ThemeManager;
import android.provider.Telephony;
import unnamed.UnreadMessages;

/**
 * Implements the listeners of its own dialogs, views, reply editor, counter watcher, speech
 * player, pop view, flipper and shake detector, so one instance receives every callback and
 * dispatches on view ids or on lastClickId.
 */
public class IncommingMessageActivity extends Activity implements
			DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnKeyListener,
			View.OnClickListener, TextView.OnEditorActionListener, CharCounterWatcher.CounterListener,
			SynthesizerPlayerListener, PopView.OnPopClickListener, PopupViewFlipper.OnPageChangeListener,
			ShakeDetector.OnShakeListener {

        /**
         * Receives the numbered messages (18, 32, 66) posted from speech callbacks and key
         * handling; it is created in the constructor, so it exists before any callback can arrive.
         */
        Handler handler;
        /**
         * Stored message id of the current message as set by resolveIds; zero or less means it is
         * not yet known. deleteMessage passes it to UnreadMessages.delete.
         */
        private long ttsRecordId;
        private String contactName;
        /**
         * First read from the launch intent for the unread lookup in buildLayout, then overwritten
         * by resolveIds from the current message.
         */
        private boolean isMms = false;
        private long threadId;
        /**
         * True only when the tts_switch preference is on and at least one of tts_contact or
         * tts_content is also on; it decides whether the speech toggle can be shown.
         */
        boolean ttsEnabled;
        /**
         * Number of the message on screen, copied by refreshViews. resolveIds uses it to create a
         * missing thread id, so refreshViews must already have run for the current page.
         */
        String phoneNumber;
        /**
         * Id of the last clicked view, kept so the shared dialog callbacks know which button
         * opened the dialog.
         */
        private int lastClickId;
        /**
         * Display density, used to turn the dp sizes in buildLayout into pixels.
         */
        private float density;
        boolean ttsReadContent, ttsReadContact;
        /**
         * Date of the current message, taken from the launch intent in onCreate and replaced by
         * refreshViews on every page.
         */
        private long messageDate;
        /**
         * Launch extra, default true; it is passed to the flipper, and the speech toggle is hidden
         * when it is false.
         */
        private boolean showContent;
        private BroadcastReceiver ttsStatusReceiver;
        
        /**
         * Set when the speech toggle starts playback and cleared by the toggle and by onEnd;
         * closeDialog cancels the player only while it is set.
         */
        private boolean speaking = false;
       
        DrawableCache drawableCache;
        Button sendButton;
        EditText replyInput;
        private Button deleteButton;
        private Button dismissButton;
        private Button openButton;
        private TextView nameView;
        private TextView areaView;
        private TextView timeView;
        private TextView counterView;
        private TextView pageIndicator;
        private ImageView closeButton;
        ImageView ttsToggle;
        Context context;
        PreferenceStore settings;
        /**
         * Null unless the shake preference was on at creation; releaseSensor clears it.
         */
        private ShakeDetector sensorDetector;
        private LinearLayout titleLayout;
        private LinearLayout contentLayout;
        /**
         * Holds one page per message; indexOfCurrent gives the message that most methods act on.
         */
        SmsPopupViewFlipper popupFlipper;
        /**
         * Text colour for the delete, dismiss and open buttons, chosen per style in applyStyle.
         */
        private int buttonTextColor;
        
        /**
         * Speech player. stopSpeech and closeDialog cancel it and set it to null, while onPause
         * only cancels it.
         */
        SynthesizerPlayer synthesizer;
        /**
         * While this is non-null, onKey treats the back key as a request to cancel speech.
         */
        ProgressDialog progressDialog;

        public IncommingMessageActivity()
        {
            handler = new IncommingMessageHandler(this);
        }

        /**
         * Opens the conversation of the current message and then always closes the popup. A
         * missing thread id is created from the number, and if there is still no thread id or no
         * number, the main message list opens instead.
         */
        private void openConversation(boolean flag)
        {
            MessageInfo sms = popupFlipper.indexOfCurrent();
            long threadId = sms.getThreadId();
            String phoneNumber = sms.getPhoneNumber();
            // Zero means the message carried no thread id, so one is fetched or created from the
            // number.
            if(0L == threadId)
                threadId = Telephony.Threads.getOrCreateThreadId(context, phoneNumber);
            if(threadId == 0L || phoneNumber == null)
            {
                Intent intent1 = new Intent(context, SmsActivity.class);
                startActivity(intent1);
            } else
            {
                // Parses the number so the contact cache can be keyed by its display form and told
                // whether a calling-card prefix is present.
                PhoneNumber phoneNumber2 = new PhoneNumber();
                phoneNumber2.setNumber(phoneNumber);
                String displayNumber = phoneNumber2.getDisplayNumber();
                ContactInfo2 contact = ContactCache2.getInstance(context.getApplicationContext()).putContact(displayNumber, phoneNumber, phoneNumber2.hasCallingCardPrefix());
                Intent intent = new Intent(context, SmsConversationActivity.class);
                intent.putExtra("cn.com.evteria.walisms.internal", false);
                intent.putExtra("cn.com.evteria.walisms..Thread_ID", threadId);
                intent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
                // Without a cached contact, the raw number is sent as the contact name.
                if(contact != null)
                {
                    intent.putExtra("cn.com.evteria.walisms.contact_name", contact.name);
                    intent.putExtra("cn.com.evteria.walisms.Person_ID", contact.personId);
                } else
                {
                    intent.putExtra("cn.com.evteria.walisms.contact_name", phoneNumber);
                }
                String area = sms.getArea();
                // The area extra is sent only when it has non-blank text.
                if(area != null && area.trim().length() > 0)
                    intent.putExtra("cn.com.evteria.walisms.area", area);
                startActivity(intent);
            }
            // Runs after both branches, so opening either screen ends the popup.
            closeDialog();
        }

        /**
         * Shows the speech toggle only when speech is enabled, content is visible and the current
         * message is neither MMS nor audio; refreshViews calls it on every page change.
         */
        final void updateTtsToggle()
        {
            if(ttsEnabled)
            {
                MessageInfo messageInfo = popupFlipper.indexOfCurrent();
                if(!showContent || messageInfo.isMms() || messageInfo.isAudio())
                {
                    ttsToggle.setVisibility(View.GONE);
                } else
                {
                    ttsToggle.setVisibility(View.VISIBLE);
                }
            } else
            {
                ttsToggle.setVisibility(View.GONE);
            }
        }

        /**
         * Builds a MessageInfo from the extras of the current intent; onNewIntent replaces the
         * intent first, so this reads the newest message. Missing extras fall back to the current
         * time for the date, zero for ids and count, and false for MMS.
         */
        private MessageInfo buildMessageInfo()
        {
            Intent intent = getIntent();
            String phoneNumer = intent.getStringExtra("cn.com.evteria.walisms.IncommingMessageDialog.number");
            String contactName = intent.getStringExtra("cn.com.evteria.walisms.IncommingMessageDialog.name");
            String msgBody = intent.getStringExtra("cn.com.evteria.walisms.IncommingMessageDialog.body");
            long msgDate = intent.getLongExtra("cn.com.evteria.walisms.IncommingMessageDialog.date", System.currentTimeMillis());
            boolean isMms = intent.getBooleanExtra("cn.com.evteria.walisms.IncommingMessageDialog.mms", false);
            long unreadMsgId = intent.getLongExtra("cn.com.evteria.walisms.IncommingMessageDialog.msg_id", 0L);
            long threadId = intent.getLongExtra("cn.com.evteria.walisms.IncommingMessageDialog.thread_id", 0L);
            long contactId = intent.getLongExtra("cn.com.evteria.walisms.IncommingMessageDialog.contact_id", 0L);
            int count = intent.getIntExtra("cn.com.evteria.walisms.IncommingMessageDialog.unread_count", 0);
            return new MessageInfo(getApplicationContext(), phoneNumer, contactName, msgBody, contactId, msgDate, unreadMsgId, threadId, count, isMms);
        }

        /**
         * Copies the name, number and date of the current message into fields and header views,
         * then updates the speech toggle.
         */
        private void refreshViews()
        {
            MessageInfo messageInfo = popupFlipper.indexOfCurrent();
            contactName = messageInfo.getContactName();
            phoneNumber = messageInfo.getPhoneNumber();
            messageDate = messageInfo.getDate();
            // The name line falls back from a non-blank contact name to the number, then to an
            // empty string.
            if(contactName != null && contactName.trim().length() > 0)
            {
                nameView.setText(contactName);
            } else
            if(phoneNumber == null)
            {
                nameView.setText("");
            } else
            {
                nameView.setText(phoneNumber);
            }
            // With show_area on, which is the default, the second line is the number followed by
            // the area in brackets when the area is non-blank; number 123 with area X gives
            // 123(X). With show_area off, the line is the number alone.
            if(settings.getBoolean("show_area", true))
            {
                String area = messageInfo.getArea();
                if(phoneNumber == null)
                {
                    areaView.setText("");
                } else
                {
                    StringBuilder builder = new StringBuilder(128);
                    builder.append(phoneNumber);
                    if(area != null && area.trim().length() > 0)
                    {
                        builder.append('(');
                        builder.append(area);
                        builder.append(')');
                    }
                    areaView.setText(builder.toString());
                }
            } else
            if(phoneNumber == null)
            {
                areaView.setText("");
            } else
            {
                areaView.setText(phoneNumber);
            }
            timeView.setText(DateUtils.formatTimeOrDate(messageDate, System.currentTimeMillis()));
            updateTtsToggle();
        }

        /**
         * Builds the view tree in code. A title row holds the name, number and close button; below
         * it, a content panel holds the time and page row, the message flipper, the reply row and
         * the action buttons. The fixed ids give RelativeLayout rules something to refer to and
         * are the cases handled in onClick. Every size is a dp value times density; 60 at density
         * 1.5 gives a 90 pixel title row.
         */
        private void buildLayout()
        {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            titleLayout = new LinearLayout(context);
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            titleLayout.setId(1024);
            android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(density * 60F));
            params.setMargins((int)(5F * density), 0, (int)(5F * density), 0);
            relativeLayout.addView(titleLayout, params);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            android.widget.LinearLayout.LayoutParams layoutParams2 = new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
            layoutParams2.setMargins((int)(15F * density), (int)(15F * density), 0, (int)(8F * density));
            titleLayout.addView(linearLayout, layoutParams2);
            nameView = new TextView(context);
            nameView.setTextSize(16F);
            nameView.setSingleLine(true);
            android.widget.LinearLayout.LayoutParams layoutParams3 = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams3.setMargins((int)(8F * density), 0, 0, 0);
            linearLayout.addView(nameView, layoutParams3);
            areaView = new TextView(context);
            areaView.setTextSize(12F);
            areaView.setSingleLine(true);
            android.widget.LinearLayout.LayoutParams layoutParams4 = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams4.setMargins((int)(8F * density), 0, 0, 0);
            linearLayout.addView(areaView, layoutParams4);
            closeButton = new ImageButton(context);
            closeButton.setOnClickListener(this);
            closeButton.setId(0x4100);
            android.widget.LinearLayout.LayoutParams layoutParams5 = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams5.setMargins(0, (int)(20F * density), (int)(15F * density), 0);
            titleLayout.addView(closeButton, layoutParams5);
            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setId(1025);
            android.widget.RelativeLayout.LayoutParams layoutParams7 = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(density * 280F));
            // Rule 3 is BELOW in RelativeLayout, so the 280 dp content panel sits under the title
            // row with id 1024.
            layoutParams7.addRule(3, 1024);
            layoutParams7.setMargins((int)(5F * density), 0, (int)(5F * density), 0);
            relativeLayout.addView(contentLayout, layoutParams7);
            RelativeLayout relativeLayout3 = new RelativeLayout(context);
            LinearLayout linearLayout2 = new LinearLayout(context);
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout2.setId(1026);
            android.widget.RelativeLayout.LayoutParams layoutParams9 = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams9.setMargins((int)(20F * density), (int)(6F * density), (int)(20F * density), 0);
            relativeLayout3.addView(linearLayout2, layoutParams9);
            timeView = new TextView(context);
            timeView.setTextSize(16F);
            timeView.setSingleLine(true);
            android.widget.LinearLayout.LayoutParams layoutParams10 = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout2.addView(timeView, layoutParams10);
            pageIndicator = new TextView(context);
            pageIndicator.setTextSize(16F);
            pageIndicator.setSingleLine(true);
            android.widget.LinearLayout.LayoutParams layoutParams11 = new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
            layoutParams11.leftMargin = (int)(60F * density);
            // Gravity 1 centres the page indicator horizontally within its weighted slot.
            layoutParams11.gravity = 1;
            linearLayout2.addView(pageIndicator, layoutParams11);
            LinearLayout linearLayout3 = new LinearLayout(context);
            linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout3.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout3.setId(1027);
            ttsToggle = new ImageView(context);
            ttsToggle.setId(0x4109);
            ttsToggle.setOnClickListener(this);
            android.widget.LinearLayout.LayoutParams layoutParams12 = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams12.leftMargin = (int)(5F * density);
            layoutParams12.rightMargin = (int)(5F * density);
            // Gravity 16 centres the speech toggle vertically in the button row.
            layoutParams12.gravity = 16;
            linearLayout3.addView(ttsToggle, layoutParams12);
            // This one params object is shared by all three action buttons, each with equal
            // weight. A margin change made after an addView still affects the buttons added before
            // it, because they hold the same object.
            android.widget.LinearLayout.LayoutParams layoutParams13 = new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
            layoutParams13.rightMargin = (int)(5F * density);
            deleteButton = new Button(context);
            deleteButton.setId(1028);
            deleteButton.setText(2131361823);
            deleteButton.setClickable(true);
            deleteButton.setOnTouchListener(new ButtonTouchListener());
            deleteButton.setOnClickListener(this);
            linearLayout3.addView(deleteButton, layoutParams13);
            dismissButton = new Button(context);
            dismissButton.setId(1029);
            dismissButton.setText(2131361822);
            dismissButton.setClickable(true);
            dismissButton.setOnTouchListener(new ButtonTouchListener());
            dismissButton.setOnClickListener(this);
            layoutParams13.leftMargin = (int)(5F * density);
            layoutParams13.rightMargin = (int)(5F * density);
            linearLayout3.addView(dismissButton, layoutParams13);
            openButton = new Button(context);
            openButton.setId(1030);
            openButton.setText(2131361824);
            openButton.setClickable(true);
            openButton.setOnTouchListener(new ButtonTouchListener());
            openButton.setOnClickListener(this);
            layoutParams13.leftMargin = (int)(5F * density);
            linearLayout3.addView(openButton, layoutParams13);
            android.widget.RelativeLayout.LayoutParams layoutParams14 = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rules 12 and 14 pin the button row to the bottom of its parent and centre it
            // horizontally.
            layoutParams14.addRule(12);
            layoutParams14.addRule(14);
            layoutParams14.setMargins((int)(10F * density), (int)(density * 4F), (int)(10F * density), (int)(density * 15F));
            relativeLayout3.addView(linearLayout3, layoutParams14);
            LinearLayout linearLayout4 = new LinearLayout(this);
            linearLayout4.setId(0x4108);
            linearLayout4.setOrientation(LinearLayout.HORIZONTAL);
            android.widget.RelativeLayout.LayoutParams layoutParams15 = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rule 2 is ABOVE, so the reply row sits just above the button row with id 1027.
            layoutParams15.addRule(2, 1027);
            layoutParams15.addRule(14);
            layoutParams15.setMargins((int)(density * 10F), (int)(density * 5F), (int)(density * 10F), (int)(density * 2F));
            relativeLayout3.addView(linearLayout4, layoutParams15);
            RelativeLayout relativeLayout4 = new RelativeLayout(this);
            android.widget.LinearLayout.LayoutParams layoutParams16 = new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
            layoutParams16.setMargins((int)(5F * density), 0, (int)(5F * density), 0);
            layoutParams16.gravity = 16;
            relativeLayout4.setLayoutParams(layoutParams16);
            linearLayout4.addView(relativeLayout4, layoutParams16);
            replyInput = new EditText(context);
            // The counter watcher is attached before counterView exists, which is why showCounter
            // checks for null.
            replyInput.addTextChangedListener(new CharCounterWatcher(this));
            replyInput.setId(0x4107);
            replyInput.setMaxLines(2);
            // The low bits, 4, are the send action that onEditorAction checks for.
            replyInput.setImeOptions(0x40000004);
            replyInput.setOnEditorActionListener(this);
            android.widget.RelativeLayout.LayoutParams layoutParams17 = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams17.addRule(15);
            relativeLayout4.addView(replyInput, layoutParams17);
            counterView = new TextView(this);
            // Initial counter text, shown until the watcher reports through showCounter.
            counterView.setText("(70)/1");
            counterView.setBackgroundColor(0x88000000);
            counterView.setTextColor(-1);
            counterView.setTextSize(11F);
            counterView.setPadding((int)(density * 3F), 0, (int)(density * 3F), 0);
            android.widget.RelativeLayout.LayoutParams layoutParams18 = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rules 11 and 10 place the counter in the top right corner over the reply field.
            layoutParams18.addRule(11, 1);
            layoutParams18.addRule(10, 1);
            relativeLayout4.addView(counterView, layoutParams18);
            sendButton = new Button(this);
            sendButton.setId(0x4106);
            sendButton.setOnClickListener(this);
            sendButton.setText(2131361996);
            sendButton.setTextSize(18F);
            android.widget.LinearLayout.LayoutParams layoutParams19 = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams19.setMargins(0, 0, (int)(density * 5F), 0);
            layoutParams19.gravity = Gravity.CENTER_VERTICAL;
            linearLayout4.addView(sendButton, layoutParams19);
            // The flipper starts with the launching message as its current page, so showContent
            // and isMms must already be read from the intent.
            popupFlipper = new SmsPopupViewFlipper(this, buildMessageInfo(), showContent, this);
            popupFlipper.setListener((PopupViewFlipper.OnPageChangeListener) this);
            // Adds further unread messages, looked up with the current message id and the launch
            // MMS flag.
            popupFlipper.addMessages(UnreadMessages.getUnreadMessages(context, popupFlipper.indexOfCurrent().getMessageId(), isMms));
            android.widget.RelativeLayout.LayoutParams layoutParams20 = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams20.addRule(3, 1026);
            // The flipper fills the space below the time row (1026) and above the reply row
            // (0x4108).
            layoutParams20.addRule(2, 0x4108);
            layoutParams20.setMargins((int)(density * 20F), (int)(density * 2F), (int)(density * 12F), (int)(density * 5F));
            relativeLayout3.addView(popupFlipper, layoutParams20);
            android.widget.LinearLayout.LayoutParams layoutParams21 = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            contentLayout.addView(relativeLayout3, layoutParams21);
            setContentView(relativeLayout);
        }
        
        /**
         * Speech is produced on a new TtsPlayThread started here; onClick sets speaking before
         * calling this.
         */
        private void startTts()
        {
            TtsPlayThread thread = new TtsPlayThread(this);
            thread.start();
        }

        /**
         * Runs after the user confirms the delete dialog. It resolves the current message's ids,
         * deletes the message, reports the result and refreshes the unread notification, then
         * either closes the popup or re-enables delete.
         */
        private void deleteMessage()
        {
            resolveIds();
            int deleteTextId;
            // Success means the delete call returned exactly one; any other count shows the other
            // toast.
            if(1 == UnreadMessages.delete(context, ttsRecordId, isMms))
                deleteTextId = 2131361825;
            else
                deleteTextId = 2131361826;
            Toast.makeText(context, deleteTextId, Toast.LENGTH_SHORT).show();
            NotificationHelper.startUnreadNotify(context.getApplicationContext());
            // A true result from snapToPage closes the popup; otherwise the delete button,
            // disabled in onClick, is enabled again.
            if(popupFlipper.snapToPage())
            {
                closeDialog();
            } else
            {
                deleteButton.setEnabled(true);
            }
        }

        /**
         * Copies the thread id, stored message id and MMS flag from the current message into
         * fields. It fills a missing thread id from phoneNumber and a missing message id by
         * searching on the body, then marks the message read once an id is known. type is 1 for
         * MMS and 0 for SMS in both the lookup and the mark-read call.
         */
        final void resolveIds()
        {
            MessageInfo messageInfo = popupFlipper.indexOfCurrent();
            threadId = messageInfo.getThreadId();
            ttsRecordId = messageInfo.getMessageId();
            isMms = messageInfo.isMms();
            int type;
            if(isMms)
                type = 1;
            else
                type = 0;
            // Uses the phoneNumber field, which refreshViews set for this page.
            if(threadId <= 0L)
                threadId = Telephony.Threads.getOrCreateThreadId(context, phoneNumber);
            String msgBody = messageInfo.getBody();
            // look up the stored message id, trying up to three times
            if(ttsRecordId <= 0L && msgBody != null)
                for(int i = 0; ttsRecordId <= 0L && i < 3; i++)
                {
                    ttsRecordId = UnreadMessages.findMessageId(context, threadId, 0L, msgBody, type);
                    // A found id ends the lookup at once; each failed attempt waits one second,
                    // so a lookup that never finds the id blocks the calling thread for about
                    // three seconds.
                    if(ttsRecordId > 0L)
                        break;
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch(Exception exception) { }
                }
            // If every attempt fails, the message is not marked read.
            if(ttsRecordId > 0L)
                UnreadMessages.markRead(context, ttsRecordId, type);
        }

        /**
         * Marks the current message read through resolveIds without deleting it, refreshes the
         * unread notification, then closes or stays open depending on snapToPage.
         */
        private void dismissMessage()
        {
            dismissButton.setEnabled(false);
            resolveIds();
            boolean flag = popupFlipper.snapToPage();
            NotificationHelper.startUnreadNotify(context.getApplicationContext());
            if(flag)
                closeDialog();
            else
                dismissButton.setEnabled(true);
        }

        /**
         * Common exit path: it stops shake detection, cancels speech only if speaking is set,
         * drops the player and finishes the activity.
         */
        final void closeDialog()
        {
            releaseSensor();
            if(synthesizer != null)
            {
                if(speaking)
                    synthesizer.cancel();
                synthesizer = null;
            }
            finish();
        }

        /**
         * Repeat calls do nothing, because the detector is set to null after it is unregistered;
         * closeDialog, onKeyDown and onDestroy all call this.
         */
        private void releaseSensor()
        {
            if(sensorDetector != null)
            {
                sensorDetector.removeListener(this);
                sensorDetector.unregister();
                sensorDetector = null;
            }
        }

        /**
         * Sends the reply text for the current message on a new thread through
         * SendMessageRunnable. With empty text, it shows a prompt and re-enables the send button
         * that onClick disabled.
         */
        private void sendReply()
        {
            MessageInfo messageInfo = popupFlipper.indexOfCurrent();
            String text = replyInput.getText().toString();
            if(text != null && text.length() > 0)
            {
                String msgBody = new String(text);
                (new Thread(new SendMessageRunnable(this, msgBody, messageInfo))).start();
            } else
            {
                Toast.makeText(context, 2131362247, Toast.LENGTH_SHORT).show();
                sendButton.setEnabled(true);
            }
        }
        
        /**
         * Cancels and drops the player, then posts message 32; onScrollFinished calls it so that
         * speech for the previous page stops.
         */
        final void stopSpeech()
        {
            if(synthesizer != null)
            {
                synthesizer.cancel();
                synthesizer = null;
            }
            if(handler != null)
                handler.sendEmptyMessage(32);
        }

        /**
         * The null check keeps the TTS status receiver from being registered twice; onDestroy
         * unregisters it.
         */
        private void registerTtsReceiver()
        {
            if(ttsStatusReceiver == null)
            {
                ttsStatusReceiver = new TtsStatusReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("cn.com.evteria.walisms.appwidget.TTS_STATUS_CHANGE");
                registerReceiver(ttsStatusReceiver, intentFilter, null, null);
            }
        }
        
      /**
       * Order matters here. Preferences, density and intent extras are read before buildLayout
       * because the layout and flipper use them, and applyStyle and refreshViews need the views
       * that buildLayout creates.
       */
      @Override
      protected void onCreate(Bundle savedInstanceState)
      {
          super.onCreate(savedInstanceState);
          context = this;
          settings = PreferenceStore.getInstance(getApplicationContext());
          density = getResources().getDisplayMetrics().density;
          drawableCache = DrawableCache.getInstance();
          AppUtils.resolveThemeStyle(getApplicationContext());
          ttsEnabled = settings.getBoolean("tts_switch", false);
          if(ttsEnabled)
          {
              ttsReadContact = settings.getBoolean("tts_contact", true);
              ttsReadContent = settings.getBoolean("tts_content", true);
              // Speech stays off unless contact or content reading is also enabled.
              if(!ttsReadContact && !ttsReadContent)
                  ttsEnabled = false;
          }
          Intent intent1 = getIntent();
          showContent = intent1.getBooleanExtra("cn.com.evteria.walisms.IncommingMessageDialog.show_content", true);
          messageDate = intent1.getLongExtra("cn.com.evteria.walisms.IncommingMessageDialog.date", System.currentTimeMillis());
          isMms = intent1.getBooleanExtra("cn.com.evteria.walisms.IncommingMessageDialog.mms", false);
          buildLayout();
          
          popupFlipper.requestFocus();
          applyStyle();
          refreshViews();
          // Shake detection is set up only when this preference is on and the device returns a
          // sensor service; a shake then opens the conversation.
          boolean flag = settings.getBoolean("sersor_sms", false);
          if(flag)
          {
              SensorManager sensorManager = (SensorManager)context.getSystemService("sensor");
              if(sensorManager != null)
              {
                  sensorDetector = new ShakeDetector(context);
                  sensorDetector.register();
                  sensorDetector.addListener(this);
              }
          }
          registerTtsReceiver();
      }

      /**
       * Styles the popup from the style preference, default 2. Styles 0 to 2 take fixed colours
       * and drawables from app resources, and style 3 loads them by name from the theme package
       * named in theme_package_name. Each case sets the title, close, content, reply and send
       * views and picks the date colour, button text colour and button drawable that the lines
       * after the switch apply. Any other style leaves the date colour at zero and the button
       * drawable null.
       */
      public void applyStyle()
      {
    	  int i = settings.getInt("style", 2);
    	  Drawable drawable = null;
    	  Resources resources = context.getResources();
    	  // The speech toggle background is the same in every style.
    	  ttsToggle.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f02014b));
    	  int textColor1 = 0;
    	  switch(i)
    	  {
          case 0:
        	  areaView.setTextColor(resources.getColor(0x7f08000e));
        	  nameView.setTextColor(resources.getColor(0x7f08000c));
        	  textColor1 = resources.getColor(0x7f08000d);
        	  Drawable drawable1 = drawableCache.getDrawable(context, 0x7f020037);
        	  titleLayout.setBackgroundDrawable(drawable1);
        	  closeButton.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f02006f));
        	  Drawable drawable2 = drawableCache.getDrawable(context, 0x7f020034);
        	  contentLayout.setBackgroundDrawable(drawable2);
        	  buttonTextColor = resources.getColor(0x7f080019);
        	  drawable = drawableCache.getDrawable(context, 0x7f020071);
        	  replyInput.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f0200c3));
        	  sendButton.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f02007d));
        	  sendButton.setTextColor(resources.getColor(0x7f080018));
        	  break;
          case 1:
        	  areaView.setTextColor(resources.getColor(0x7f080026));
        	  nameView.setTextColor(resources.getColor(0x7f080024));
        	  textColor1 = resources.getColor(0x7f080025);
        	  titleLayout.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f020038));
        	  closeButton.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f020070));
        	  contentLayout.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f020035));
        	  buttonTextColor = resources.getColor(0x7f080033);
        	  drawable = drawableCache.getDrawable(context, 0x7f02007f);
        	  replyInput.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f0200c4));
        	  sendButton.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f02007e));
        	  sendButton.setTextColor(resources.getColor(0x7f080032));
        	  break;
          case 2:
        	  areaView.setTextColor(resources.getColor(0x7f080047));
        	  nameView.setTextColor(context.getResources().getColor(0x7f080045));
        	  textColor1 = resources.getColor(0x7f080046);
        	  titleLayout.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f020036));
        	  closeButton.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f02006e));
        	  contentLayout.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f020033));
        	  buttonTextColor = resources.getColor(0x7f080052);
        	  drawable = drawableCache.getDrawable(context, 0x7f020067);
        	  replyInput.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f0200bf));
        	  sendButton.setBackgroundDrawable(drawableCache.getDrawable(context, 0x7f02007c));
        	  sendButton.setTextColor(resources.getColor(0x7f080051));
        	  break;
          case 3:
        	  String string = PreferenceStore.getInstance(context).getString("theme_package_name");
        	  ThemeManager factory = ThemeManager.getInstance(context);
        	  // The theme package must be loaded before its colours and drawables are read by name
        	  // below.
        	  factory.loadThemePackage(string);
        	  int textColor3 = factory.getColor("incomming_message_number");
        	  int textColor4;
        	  // A theme colour of zero is replaced with -1, opaque white, for the number line
        	  // only; other theme colours are used as returned.
        	  if(textColor3 == 0)
        		  textColor4 = -1;
        	  else
        		  textColor4 = textColor3;
        	  areaView.setTextColor(textColor4);
        	  int textColor5 = factory.getColor("incomming_message_title");
        	  nameView.setTextColor(textColor5);
        	  textColor1 = factory.getColor("incomming_message_date");
        	  Drawable drawable3 = factory.getDrawable("bg_ins_msg_title");
        	  titleLayout.setBackgroundDrawable(drawable3);
        	  Drawable drawable4 = factory.getDrawable("button_close");
        	  closeButton.setBackgroundDrawable(drawable4);
        	  Drawable drawable5 = factory.getDrawable("bg_ins_msg_bottom");
        	  contentLayout.setBackgroundDrawable(drawable5);
        	  buttonTextColor = factory.getColor("button_read");
        	  Drawable drawable6 = factory.getDrawable("button");
        	  drawable = drawable6;
        	  Drawable drawable7 = factory.getDrawable("input");
        	  replyInput.setBackgroundDrawable(drawable7);
        	  Drawable drawable8 = factory.getDrawable("button_send");
        	  sendButton.setBackgroundDrawable(drawable8);
        	  int textColor8 = factory.getColor("button_send");
        	  sendButton.setTextColor(textColor8);
        	  break;
    	  default:
    		  break;
          }
          // Shared tail: the date colour also colours the page indicator, and all three action
          // buttons get the same text colour and background.
          timeView.setTextColor(textColor1);
          pageIndicator.setTextColor(textColor1);
          deleteButton.setTextColor(buttonTextColor);
          deleteButton.setBackgroundDrawable(drawable);
          dismissButton.setTextColor(buttonTextColor);
          dismissButton.setBackgroundDrawable(drawable);
          openButton.setTextColor(buttonTextColor);
          openButton.setBackgroundDrawable(drawable);
      }

      /**
       * Releases the shake detector and unregisters the receiver, clearing the field so it is
       * never unregistered twice.
       */
      @Override
      protected void onDestroy()
      {
          super.onDestroy();
          releaseSensor();
          if(ttsStatusReceiver != null)
          {
              unregisterReceiver(ttsStatusReceiver);
              ttsStatusReceiver = null;
          }
      }

      /**
       * A message that arrives while the popup is open is added to the flipper; setIntent runs
       * first so that buildMessageInfo reads the new extras.
       */
      @Override
      protected void onNewIntent(Intent intent)
      {
          super.onNewIntent(intent);
          setIntent(intent);
          popupFlipper.addMessage(buildMessageInfo(), true);
      }

      /**
       * Cancels speech when the popup leaves the foreground, but keeps the player object.
       */
      @Override
      protected void onPause()
      {
          super.onPause();
          if(synthesizer != null)
              synthesizer.cancel();
      }

      /**
       * Buffer progress from the speech player is not used.
       */
      @Override
      public void onBufferPercent(int i, int k, int l)
      {
      }

      /**
       * Cancelling the delete dialog re-enables the delete button that onClick disabled.
       */
      @Override
      public void onCancel(DialogInterface dialog)
      {
          switch(lastClickId)
          {
          case 1028:
        	  deleteButton.setEnabled(true);
        	  break;
          default:
              break;
          }
      }

      /**
       * Result of the delete confirmation: which -1 is the positive button and runs deleteMessage,
       * and any other button re-enables delete. lastClickId tells which view opened the dialog.
       */
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
          switch(lastClickId)
          {
          default:
              break;

          case 1028:
              if(-1 == which)
                  deleteMessage();
              else
                  deleteButton.setEnabled(true);
              break;
          }
      }

      /**
       * Dispatches on the ids set in buildLayout. The delete, send, dismiss and open buttons are
       * each disabled before their action runs, so a second tap cannot start the action again.
       */
      @Override
      public void onClick(View view)
      {
          lastClickId = view.getId();
          switch(lastClickId)
          {
          case 0x4109:
              // When speaking, the toggle stops playback and posts message 32 if a player exists;
              // otherwise it sets speaking and starts a speech thread.
              if(speaking)
              {
                  speaking = false;
                  if(synthesizer != null)
                  {
                      synthesizer.cancel();
                      if(handler != null)
                          handler.sendEmptyMessage(32);
                  }
              } else
              {
                  speaking = true;
                  startTts();
              }
              break;
          case 1028:
              deleteButton.setEnabled(false);
              // Delete asks for confirmation first, and this activity is both the click and the
              // cancel listener for the dialog.
              AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
              builder.setTitle(2131361999);
              builder.setIcon(2130837536);
              builder.setCancelable(true);
              builder.setOnCancelListener(this);
              builder.setMessage(2131361956);
              builder.setPositiveButton(2131361960, this);
              builder.setNegativeButton(2131361961, this);
              builder.show();
              break;

          case 0x4106:
        	  sendButton.setEnabled(false);
              sendReply();
              break;

          case 1029:
              dismissButton.setEnabled(false);
              dismissMessage();
              break;

          case 0x4100:
              closeDialog();
              break;
              
          case 1030:
              openButton.setEnabled(false);
              openConversation(true);
              break;

          default:
              break;
          }
      }


      @Override
      public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
      {
          String reply = replyInput.getText().toString();
          boolean hasText = reply != null && reply.length() > 0 ? true : false;
          // Only the IME send action (4) without Shift sends, and only when text is present; a
          // null key event, as sent by the soft keyboard, counts as no Shift.
          if((keyevent == null || !keyevent.isShiftPressed()) && i == 4 && hasText)
              sendReply();
          // Returns true for every action, so the editor never handles the event itself.
          return true;
      }

      /**
       * Called when speech ends. A non-empty error text is posted as message 66 under the key
       * error; then speaking is cleared and message 32 is posted whether or not there was an
       * error.
       */
      @Override
      public void onEnd(SpeechError speecherror)
      {
          if(speecherror != null && handler != null)
              try
              {
                  String error = speecherror.toString();
                  if(error != null && error.length() > 0)
                  {
                      Message message = handler.obtainMessage(66);
                      Bundle bundle = message.getData();
                      bundle.putString("error", error);
                      handler.sendMessage(message);
                  }
              }
              catch(Exception exception) { }
          // Cleared on every end of playback, so the toggle's next tap starts speech again.
          speaking = false;
          if(handler != null)
              handler.sendEmptyMessage(32);
      }

      /**
       * While progressDialog is set, the back key (code 4) posts message 18, cancels speech and is
       * consumed; other keys return false and the dialog handles them as usual.
       */
      @Override
      public boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent)
      {
          boolean flag;
          if(i == 4 && progressDialog != null)
          {
              handler.sendEmptyMessage(18);
              if(synthesizer != null)
                  synthesizer.cancel();
              flag = true;
          } else
          {
              flag = false;
          }
          return flag;
      }

      /**
       * A first back press, not a repeat, releases the shake detector before the default key
       * handling runs.
       */
      @Override
      public boolean onKeyDown(int i, KeyEvent event)
      {
          if(i == 4 && event.getRepeatCount() == 0)
              releaseSensor();
          return super.onKeyDown(i, event);
      }

      /**
       * current is zero-based, so page 0 of 3 shows "< 1 / 3 >".
       */
      @Override
      public void onPageChanged(int current, int total)
      {
          pageIndicator.setText(String.format("< %d / %d >", new Object[] {Integer.valueOf(current + 1), Integer.valueOf(total)}));
      }

      /**
       * Posts message 18 when playback begins.
       */
      @Override
      public void onPlayBegin()
      {
          if(handler != null)
              handler.sendEmptyMessage(18);
      }

      @Override
      public void onPlayPaused()
      {
      }

      @Override
      public void onPlayPercent(int i, int j, int k)
      {
      }

      @Override
      public void onPlayResumed()
      {
      }

      /**
       * A tap on the message opens the conversation only for audio or MMS messages.
       */
      @Override
      public void onPopClick()
      {
          MessageInfo sms = popupFlipper.indexOfCurrent();
          if(sms.isAudio() || sms.isMms())
              openConversation(false);
      }

      /**
       * Once a page change settles, the header is refreshed for the new message and any speech for
       * the old one is stopped.
       */
      @Override
      public void onScrollFinished()
      {
          refreshViews();
          stopSpeech();
      }

      /**
       * A shake opens the current message's conversation and closes the popup.
       */
      @Override
      public void onShake()
      {
          openConversation(false);
      }

      @Override
      public void onTextChanging(CharSequence charsequence, int i, int j, int k)
      {
      }

      @Override
      public void onTextEdited(Editable editable)
      {
      }

      /**
       * Called by CharCounterWatcher with the new counter text for the reply field.
       */
      @Override
      public void showCounter(String counterText)
      {
          if(counterView != null)
              counterView.setText(counterText);
      }
}
