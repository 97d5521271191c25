package com.evteria.walisms.schedule;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.com.evteria.walisms.R;
import cn.com.evteria.walisms.provider.ProviderContracts;

import com.evteria.walisms.control.RecipientsEditor;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import java.util.Calendar;

import unnamed.AppUtils;
import unnamed.DateUtils;
import unnamed.DrawableCache;
import unnamed.ThemeManager;

/**
 * Composes a scheduled SMS: recipients, text and the send time. Saving inserts a row into the
 * schedule table (status 0, waiting) and sets the alarm that ScheduleSmsReceiver turns into the
 * send; the alarm is built exactly as ScheduleTaskListActivity cancels it, so the list can cancel
 * or replace it later.
 */
public class ComposeScheduleTaskActivity extends Activity implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
		View.OnClickListener, DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {

	/** The screen that is in front; ComposeScheduleHandler starts the feedback screen from it. */
	static ComposeScheduleTaskActivity currentActivity;

	private static final int DIALOG_NOTIFY_TIP = 12292;

	Context context;
	PreferenceStore preferences;
	final Handler handler = new ComposeScheduleHandler(this);

	/** Shown while the schedule is being stored; null when no save is running. */
	ProcessingDialog processingDialog;
	/** A feedback prompt waiting to be shown (message 24624); cleared once it is started. */
	Object pendingFeedback;

	/** "label_notify": the group-send tip is not shown again. */
	boolean skipNotifyTip;
	/** 12292 while the group-send tip is open, 0 otherwise. */
	int dialogType;
	CheckBox notifyCheckBox;

	RecipientsEditor recipientsEditor;
	RecipientsEditor.RecipientList recipients;

	/** Confirmation built once the schedule is stored; resultText keeps it when the screen closes. */
	StringBuilder textBuilder;
	String resultText;

	private float density;
	private int style;
	private long sendTime;

	private LinearLayout titleBar;
	private TextView titleView;
	private QLinearLayoutExpand contentLayout;
	private Button timeButton;
	private EditText bodyView;
	private LinearLayout bottomLayout;
	private Button sendButton;

	/**
	 * Wraps the progress dialog of a running save. cancelWait() ends the wait without a result,
	 * complete() ends it after the schedule was stored.
	 */
	static final class ProcessingDialog {
		private final ProgressDialog dialog;

		ProcessingDialog(Context context, CharSequence message) {
			dialog = ProgressDialog.show(context, "", message, true, false);
		}

		void cancelWait() {
			if (dialog.isShowing()) {
				dialog.cancel();
			}
		}

		void complete() {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		currentActivity = this;
		density = getResources().getDisplayMetrics().density;
		preferences = PreferenceStore.getInstance(getApplicationContext());
		style = AppUtils.resolveThemeStyle(getApplicationContext());

		// The default send time is one hour from now, on the whole minute.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		sendTime = calendar.getTimeInMillis();

		buildLayout();
		applyTheme();
		updateTimeButton();
		updateSendButtonState(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (processingDialog != null) {
			processingDialog.cancelWait();
			processingDialog = null;
		}
		if (currentActivity == this) {
			currentActivity = null;
		}
	}

	/**
	 * A confirmed schedule (resultText set by the confirmation dialog) closes with RESULT_OK.
	 */
	@Override
	public void finish() {
		if (resultText != null) {
			setResult(RESULT_OK);
		}
		super.finish();
	}

	private void buildLayout() {
		LinearLayout rootView = new LinearLayout(this);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		titleBar = new LinearLayout(this);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		rootView.addView(titleBar, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		titleView = new TextView(this);
		titleView.setSingleLine(true);
		titleView.setTextSize(24f);
		titleView.setText(R.string.schedule_compose_title);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins((int) (10 * density), (int) (5 * density), (int) (10 * density), (int) (5 * density));
		titleBar.addView(titleView, params);

		contentLayout = new QLinearLayoutExpand(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
		rootView.addView(contentLayout, new LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f));

		recipientsEditor = new RecipientsEditor(this);
		recipientsEditor.setHint(R.string.schedule_recipients_hint);
		recipientsEditor.addTextChangedListener(new ComposeTextWatcher(this));
		contentLayout.addView(recipientsEditor, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		timeButton = new Button(this);
		timeButton.setId(137);
		timeButton.setOnClickListener(this);
		params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (5 * density);
		contentLayout.addView(timeButton, params);

		bodyView = new EditText(this);
		bodyView.setGravity(Gravity.TOP);
		bodyView.setMinLines(4);
		bodyView.setHint(2131361936);
		params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (5 * density);
		contentLayout.addView(bodyView, params);

		bottomLayout = new LinearLayout(this);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomLayout.setGravity(Gravity.CENTER);
		rootView.addView(bottomLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		sendButton = new Button(this);
		sendButton.setId(128);
		sendButton.setText(R.string.schedule_save);
		sendButton.setTextSize(18f);
		sendButton.setOnClickListener(this);
		sendButton.setOnTouchListener(new ButtonTouchListener());
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		bottomLayout.addView(sendButton, params);

		setContentView(rootView);
	}

	/**
	 * Same style sets as the schedule list and the conversation input row: 0, 1 and 2 are the
	 * built-in styles, 3 reads named entries of the installed theme.
	 */
	private void applyTheme() {
		DrawableCache cache = DrawableCache.getInstance();
		Resources res = getResources();
		switch (style) {
		case 0:
			titleBar.setBackgroundDrawable(cache.getDrawable(this, 2130837599));
			titleView.setTextColor(res.getColor(2131230737));
			contentLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837565));
			contentLayout.setBackgroundImage(cache.getDrawable(this, 2130837568));
			bottomLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837546));
			bodyView.setBackgroundDrawable(cache.getDrawable(this, 2130837695));
			sendButton.setBackgroundDrawable(cache.getDrawable(this, 2130837629));
			sendButton.setTextColor(res.getColor(2131230744));
			break;
		case 1:
			titleBar.setBackgroundDrawable(cache.getDrawable(this, 2130837600));
			titleView.setTextColor(res.getColor(2131230762));
			contentLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837566));
			contentLayout.setBackgroundImage(cache.getDrawable(this, 2130837569));
			bottomLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837547));
			bodyView.setBackgroundDrawable(cache.getDrawable(this, 2130837700));
			sendButton.setBackgroundDrawable(cache.getDrawable(this, 2130837630));
			sendButton.setTextColor(res.getColor(2131230770));
			break;
		case 2:
			titleBar.setBackgroundDrawable(cache.getDrawable(this, 2130837598));
			titleView.setTextColor(res.getColor(2131230794));
			contentLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837564));
			contentLayout.setBackgroundImage(cache.getDrawable(this, 2130837567));
			bottomLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837545));
			bodyView.setBackgroundDrawable(cache.getDrawable(this, 2130837695));
			sendButton.setBackgroundDrawable(cache.getDrawable(this, 2130837628));
			sendButton.setTextColor(res.getColor(2131230801));
			break;
		case 3:
			ThemeManager manager = ThemeManager.getInstance(getApplicationContext());
			titleBar.setBackgroundDrawable(manager.getDrawable("bg_top"));
			titleView.setTextColor(manager.getColor("title"));
			contentLayout.setBackgroundDrawable(manager.getDrawable("bg_main"));
			contentLayout.setBackgroundImage(manager.getTailDrawable("bg_main_tail"));
			bottomLayout.setBackgroundDrawable(manager.getDrawable("bg_bottom"));
			bodyView.setBackgroundDrawable(manager.getDrawable("input"));
			sendButton.setBackgroundDrawable(manager.getDrawable("button_send"));
			sendButton.setTextColor(manager.getColor("button_send"));
			break;
		default:
			break;
		}
	}

	private void updateTimeButton() {
		timeButton.setText(getString(R.string.schedule_send_time,
				DateUtils.formatTimeOrFullDate(sendTime, System.currentTimeMillis())));
	}

	/**
	 * Called by ComposeTextWatcher: the save button is usable only while there is a recipient.
	 */
	void updateSendButtonState(boolean enabled) {
		sendButton.setEnabled(enabled);
		sendButton.setFocusable(enabled);
	}

	/**
	 * Message 24643: a save has started.
	 */
	void showProgress() {
		if (processingDialog == null) {
			processingDialog = new ProcessingDialog(this, getString(2131361863));
		}
	}

	/**
	 * Message 24612: the schedule is stored and its alarm set. The confirmation names the
	 * recipients and the send time; its button closes the screen.
	 */
	void onProcessingFinished() {
		textBuilder = new StringBuilder(128);
		textBuilder.append(getString(R.string.schedule_saved_summary,
				TextUtils.join(" ", recipients.getNumbers()),
				DateUtils.formatTimeOrFullDate(sendTime, System.currentTimeMillis())));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.schedule_saved_title);
		builder.setMessage(textBuilder.toString());
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new ComposeDialogClickListener(this));
		builder.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case 128:
			trySave();
			break;
		case 137:
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(sendTime);
			new DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			break;
		default:
			break;
		}
	}

	/**
	 * The date is taken first; the time picker follows.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(sendTime);
		calendar.set(year, month, dayOfMonth);
		sendTime = calendar.getTimeInMillis();
		updateTimeButton();
		new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true).show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(sendTime);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		sendTime = calendar.getTimeInMillis();
		updateTimeButton();
	}

	/**
	 * Needs a recipient, a text and a time still to come. With two or more recipients the
	 * group-send tip (message 24634) asks first, unless "label_notify" turned it off.
	 */
	private void trySave() {
		recipients = recipientsEditor.getRecipients();
		if (recipients.count() == 0) {
			return;
		}
		if (bodyView.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.schedule_empty_body, Toast.LENGTH_SHORT).show();
			return;
		}
		if (sendTime <= System.currentTimeMillis()) {
			Toast.makeText(this, R.string.schedule_time_in_past, Toast.LENGTH_SHORT).show();
			return;
		}
		skipNotifyTip = preferences.getBoolean("label_notify", false);
		if (!skipNotifyTip && recipients.count() >= 2) {
			handler.sendEmptyMessage(24634);
		} else {
			saveSchedule();
		}
	}

	/**
	 * The tip's buttons: the check box stores "label_notify"; the positive button goes on with
	 * the save, the negative one returns to editing.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (DIALOG_NOTIFY_TIP == dialogType) {
			dialogType = 0;
			if (notifyCheckBox != null && notifyCheckBox.isChecked()) {
				preferences.putString("label_notify", "true");
				preferences.save();
			}
			notifyCheckBox = null;
			if (DialogInterface.BUTTON_POSITIVE == which) {
				saveSchedule();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (DIALOG_NOTIFY_TIP == dialogType) {
			dialogType = 0;
			notifyCheckBox = null;
		}
	}

	/**
	 * Stores the row off the UI thread: addresses joined by ';', the text as task, the send time
	 * in ms and status 0. A voice-message link in the text is kept as the attachment, which
	 * ScheduleSmsService reads back for the send. The row id is the alarm's request code.
	 */
	private void saveSchedule() {
		final String address = TextUtils.join(";", recipients.getNumbers());
		final String task = bodyView.getText().toString();
		final long time = sendTime;
		handler.sendEmptyMessage(24643);
		new Thread(new Runnable() {
			@Override
			public void run() {
				long id = -1L;
				try {
					ContentValues values = new ContentValues(5);
					values.put("address", address);
					values.put("task", task);
					values.put("date", Long.valueOf(time));
					values.put("status", Integer.valueOf(0));
					String attachment = AppUtils.extractVmUrl(task);
					if (attachment != null) {
						values.put("attachment", attachment);
					}
					Uri uri = getContentResolver().insert(
							ProviderContracts.ScheduleColumns.CONTENT_URI, values);
					if (uri != null) {
						id = ContentUris.parseId(uri);
					}
					if (id > 0L) {
						setScheduledAlarm(id, time);
					}
				} catch (Exception e) {
					id = -1L;
				}
				if (id > 0L) {
					handler.sendEmptyMessage(24612);
				} else {
					handler.sendEmptyMessage(24611);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.schedule_save_failed,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The counterpart of ScheduleTaskListActivity.cancelScheduledAlarm: same action, extras,
	 * request code (the row id) and flag, so that call finds and cancels this alarm.
	 */
	private void setScheduledAlarm(long scheduleId, long scheduleTime) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("cn.com.evteria.walis.action.schedule_sms");
		intent.putExtra("cn.com.evteria.walisms.schedule_id", scheduleId);
		intent.putExtra("cn.com.evteria.walisms.schedule_time", scheduleTime);
		PendingIntent operation = PendingIntent.getBroadcast(context, (int) scheduleId, intent,
				PendingIntent.FLAG_ONE_SHOT);
		am.set(AlarmManager.RTC_WAKEUP, scheduleTime, operation);
	}
}
