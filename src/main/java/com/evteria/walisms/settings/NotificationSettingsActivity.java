/*
 * Notification settings screen built on QBaseSettings. A row tap does one of three things: it
 * flips a stored true/false switch and swaps the row's arrow drawable, opens the system ringtone
 * picker or a vibration choice dialog, or starts a sub-screen. initViews maps each switch row to
 * its key, its default and its dependent rows. The TTS switch value is captured in onCreate and
 * compared in onDestroy, so the widget broadcast goes out only when the value changed during this
 * visit.
 */
package com.evteria.walisms.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.com.evteria.walisms.R;

import com.evteria.walisms.ui.components.QItemView;

import java.util.HashMap;

public class NotificationSettingsActivity extends QBaseSettings implements
                DialogInterface.OnClickListener {
        private boolean ttsEnabledOnCreate;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Read after super.onCreate; keeps the TTS value the screen opened with.
                ttsEnabledOnCreate = themeManager.getBoolean("tts_switch", false);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                // Recorded on every tap so onClick can tell which dialog a button or row event
                // came from; only 2 is handled there.
                pendingStyle = position;
                switch (position) {
                case 0:
                        QItemView item = (QItemView) view;
                        Boolean isOpend = themeManager
                                        .getBoolean(
                                                        "message_ring",
                                                        true);
                        // Each switch case inverts the stored flag. A stored true is written as
                        // "false" and shows onDrawable; a stored false becomes "true" and shows
                        // offDrawable.
                        boolean newValue = (isOpend == Boolean.FALSE);
                        themeManager.putString("message_ring",
                                        Boolean.valueOf(newValue).toString());
                        if (newValue) {
                                item.setArrow(offDrawable);
                        } else {
                                item.setArrow(onDrawable);
                        }
                        // Redraws the list so the swapped arrow shows.
                        adapter.notifyDataSetChanged();
                        break;
                case 3:
                        item = (QItemView) view;
                        isOpend = themeManager.getBoolean(
                                        "message_notification", true);
                        newValue = (isOpend == Boolean.FALSE);
                        themeManager.putString("message_notification",
                                        Boolean.valueOf(newValue).toString());
                        if (newValue) {
                                item.setArrow(offDrawable);
                        } else {
                                item.setArrow(onDrawable);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                case 1: {
                        // Launch the system ringtone picker.
                        Intent intent = new Intent();

                        intent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
                        // Allow user to pick 'Default'
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                        // Show only notification sounds.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                        RingtoneManager.TYPE_NOTIFICATION);
                        // Don't show 'Silent'.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        // A stored URI preselects the user's earlier choice. Without one, the
                        // picker opens on the system default notification sound.
                        String uri = themeManager
                                        .getString("message_ring_uri");
                        Uri ringtoneUri;
                        if (uri != null) {
                                ringtoneUri = Uri.parse(uri);
                        } else {
                                ringtoneUri = RingtoneManager
                                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                        ringtoneUri);
                        // Request code 39 is matched in onActivityResult, so change both together.
                        startActivityForResult(intent, 39);
                }
                        break;
                case 2: {
                        // The stored vibration option preselects that row, defaulting to row 0
                        // when nothing is stored.
                        int vibOption = themeManager.getInt(
                                        "message_ring_vibrator", 0);
                        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
                                        .setSingleChoiceItems(R.array.settings_vibrator_items,
                                                        vibOption, this).setCancelable(true)
                                        .setTitle(R.string.set_alert_message_vibrate)
                                        .setNegativeButton(R.string.negative,
                                                        this);
                        dlgBuilder.show();
                }
                        break;
                case 5:
                        item = (QItemView) view;
                        isOpend = themeManager.getBoolean("sms_popup",
                                        true);
                        newValue = (isOpend == Boolean.FALSE);
                        themeManager.putString("sms_popup", Boolean
                                        .valueOf(newValue).toString());
                        if (newValue) {
                                item.setArrow(offDrawable);
                        } else {
                                item.setArrow(onDrawable);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                case 4:
                        // Rows 4, 6 and 9 open their own settings screens and change nothing here.
                        startActivity(new Intent(this, NotifyContentSettingsActivity.class));
                        break;
                case 6:
                        startActivity(new Intent(this,
                                        IncommingMessageSettingsActivity.class));
                        break;
                case 9:
                        startActivity(new Intent(this, TtsSettingsActivity.class));
                        break;
                case 7:
                        item = (QItemView) view;
                        isOpend = themeManager.getBoolean(
                                        "msg_notify_screen_light", true);
                        newValue = (isOpend == Boolean.FALSE);
                        themeManager.putString("msg_notify_screen_light",
                                        Boolean.valueOf(newValue).toString());
                        if (newValue) {
                                item.setArrow(offDrawable);
                        } else {
                                item.setArrow(onDrawable);
                        }
                        break;
                case 8:
                        item = (QItemView) view;
                        isOpend = themeManager.getBoolean(
                                        "tts_switch", false);
                        newValue = (isOpend == Boolean.FALSE);
                        themeManager.putString("tts_switch",
                                        Boolean.valueOf(newValue).toString());
                        if (newValue) {
                                item.setArrow(offDrawable);
                        } else {
                                item.setArrow(onDrawable);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                default:
                        break;
                }
        }

        @Override
        protected void initViews() {
                titleResId = R.string.notification_settings_title;
                itemsResId = R.array.settings_notification_items;
                // Each entry ties a switch row to its stored key and default. The defaults must
                // equal those passed to getBoolean in onItemClick (true for every switch except
                // tts_switch), or the first toggle would not match the shown state. dependentIds
                // lists the rows attached to that switch, and one row can belong to several
                // switches: row 7 to switches 3 and 5, row 9 to switches 5 and 8.
                itemStates = new HashMap<Integer, ItemState>(5);
                ItemState item = new ItemState();
                item.key = "message_ring";
                item.defaultValue = true;
                item.dependentIds.add(1);
                itemStates.put(0, item);
                item = new ItemState();
                item.key = "message_notification";
                item.defaultValue = true;
                item.dependentIds.add(4);
                item.dependentIds.add(7);
                itemStates.put(3, item);
                item = new ItemState();
                item.key = "sms_popup";
                item.defaultValue = true;
                item.dependentIds.add(6);
                item.dependentIds.add(7);
                item.dependentIds.add(8);
                item.dependentIds.add(9);
                itemStates.put(5, item);
                item = new ItemState();
                item.key = "msg_notify_screen_light";
                item.defaultValue = true;
                itemStates.put(7, item);
                item = new ItemState();
                item.key = "tts_switch";
                item.defaultValue = false;
                item.dependentIds.add(9);
                itemStates.put(8, item);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
                switch (pendingStyle) {
                case 2:
                        // Row indexes are non-negative. Tapping row 1 stores "1" and closes the
                        // dialog at once, so no confirm button is needed. The negative button,
                        // BUTTON2, only closes it.
                        if (which >= 0) {
                                themeManager.putString(
                                                "message_ring_vibrator", "" + which);
                                dialog.dismiss();
                        } else if (DialogInterface.BUTTON2 == which) {
                                dialog.dismiss();
                        }
                        break;
                }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode,
                        Intent data) {
                // Only a successful result for request 39 is stored; a cancel leaves the saved URI
                // unchanged.
                if (resultCode == RESULT_OK && requestCode == 39) {
                        // A null data intent or a missing picked URI throws inside the try and is
                        // ignored, keeping the previous choice.
                        try {
                                Uri pickedUri = (Uri) data
                                                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                                themeManager.putString("message_ring_uri",
                                                pickedUri.toString());
                        } catch (Exception e) {
                        }
                }
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
                // Compares against the onCreate snapshot. Toggling twice sends no broadcast; a net
                // change sends the new state in the widget extra.
                boolean ttsEnabled = themeManager.getBoolean("tts_switch", false);
                if (ttsEnabled != ttsEnabledOnCreate) {
                        Intent intent = new Intent(
                                        "cn.com.evteria.walisms.appwidget.TTS_STATUS_CHANGE");
                        intent.putExtra(
                                        "cn.com.evteria.walisms.appwidget.tts_state",
                                        ttsEnabled);
                        sendBroadcast(intent);
                }
        }
}
