/*
 * Records a voice clip while the record button is held, then lets the user play it back, discard
 * it, cancel, or keep it. state starts at 32, becomes 33 when a long press starts an AmrRecorder,
 * and becomes 34 when finishRecording stops it on release; discarding sets it back to 32. Recorder
 * and player callbacks do not touch views; they only post numbered messages to handler. The first
 * launch shows an intro screen until it is tapped, and returnResult hands the clip path back to
 * the caller.
 */
package com.evteria.walisms.ui.attachment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.audio.AmrPlayer;
import cn.com.evteria.audio.AmrRecorder;
import cn.com.evteria.audio.AudioManager;
import cn.com.evteria.audio.AudioRecorder;
import cn.com.evteria.audio.PlaybackListener;
import cn.com.evteria.audio.RecordListener;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.ButtonTouchListener;

import java.io.File;
import java.io.IOException;

import unnamed.DebugLog;
import unnamed.DrawableCache;

public class RecordActivity extends Activity 
							implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, 
										View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, 
										PlaybackListener, RecordListener {
	Context context;
	ImageView iconView;
	TextView statusText;
	TextView timeText;
	SeekBar progressBar;

	private Button recordButton;
	private LinearLayout actionLayout;
	private Button discardButton;
	private Button cancelButton;

	/**
	 * 32 before recording, 33 while recording, and 34 once a clip is finished; clicks, touches and
	 * callbacks check it to decide what to do.
	 */
	private int state;
	/**
	 * Whole seconds recorded so far, set by onProgress; onTouch shows a warning when a clip ends
	 * below 3.
	 */
	int elapsedSeconds;
	/**
	 * Value shown on progressBar, whose maximum is 60; resetRecording puts it back to 1.
	 */
	int progress;
	private float density;
	
	private PreferenceStore preferences;
	DrawableCache resourceLoader;	//	缓存录音图片
	private AudioRecorder recorder;			//	录音会话
	
	String audioUrl;
	private String audioDir;
	
	/**
	 * Reused path buffer: prepareAudioDir fills it with the directory, onLongClick replaces that
	 * with the full clip path, and returnResult sends whatever it then holds as audio_path.
	 */
	private StringBuilder pathBuilder;
	/**
	 * Tells the dialog callbacks which dialog they belong to; -1 means none.
	 */
	int pendingAction;
	
	AnimationDrawable spinnerAnimation;
	ProgressDialog progressDialog;
	Handler handler;
	
	/**
	 * The clip being recorded or played; discard, cancel and the back key delete it.
	 */
	File audioFile;
	AmrPlayer player;
	
	/**
	 * Returned by shouldContinue; false between onPause and onResume and after onDestroy.
	 */
	private boolean resumed;
	
	static {
		// Runs once when the class is initialized, so the native library is loaded before any
		// instance exists.
		AudioManager.loadNativeLibrary();
	}
	
	public RecordActivity() {
		progress = 1;
		playing = false;
		resumed = true;
		elapsedSeconds = 0;
		// Created here rather than in onCreate, so handler exists as soon as the object does.
		handler = new RecordHandler(this);
	}
	
	/**
	 * Chooses the clip directory: on external storage when it is mounted, otherwise under the
	 * app's files directory. Stores the choice in audioDir and creates the directory if it is
	 * absent.
	 */
	private void prepareAudioDir() {
		if (pathBuilder == null) {
			pathBuilder = new StringBuilder(128);
		} else {
			// Clearing the buffer instead of reallocating it keeps one buffer across recordings.
			pathBuilder.delete(0, pathBuilder.length());
		}
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			pathBuilder.append("/sdcard/walisms/audio/");
		} else {
			pathBuilder.append(getFilesDir().getAbsolutePath());
			pathBuilder.append("/audio/");
		}
		
		// A copy is taken because pathBuilder is overwritten with the file path right after this.
		audioDir = new String(pathBuilder.toString());
		
		File dir = new File(audioDir);
		
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	/**
	 * Full-screen image with id 21; onClick handles the tap by recording the first-use flag.
	 */
	private void showIntroScreen() {
		View view = new View(this);
		
		view.setBackgroundResource(2130837784);
		view.setLayoutParams(new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.FILL_PARENT, 
												LinearLayout.LayoutParams.FILL_PARENT));
		view.setId(21);
		view.setOnClickListener(this);
		
		setContentView(view);
	}
	
	/**
	 * Builds the recording screen in code. The vertical root is split by weight 4:1:2:3 between
	 * the status block, timer, progress bar and buttons, and each child has height 0 so only the
	 * weights set its share. Reads density, context and resourceLoader, so it must run after
	 * onCreate sets them.
	 */
	final void buildRecordLayout() {
		TextView textView;
		
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setBackgroundResource(2130837773);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
															LinearLayout.LayoutParams.FILL_PARENT, 
															LinearLayout.LayoutParams.FILL_PARENT, 
															10));
		
		LinearLayout headerLayout = new LinearLayout(this);
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(headerLayout, 
				new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, 
								0, 			//	height
								4.0f));		//	weight
		
		LinearLayout statusLayout = new LinearLayout(this);
		statusLayout.setOrientation(LinearLayout.VERTICAL);
		statusLayout.setBackgroundResource(2130837776);
		statusLayout.setGravity(Gravity.CENTER_VERTICAL);
		statusLayout.setOrientation(LinearLayout.VERTICAL);
		statusLayout.setId(22);
		
		// Tapping this block with id 22 toggles playback once a clip exists (see onClick case 22).
		statusLayout.setOnClickListener(this);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
																		LinearLayout.LayoutParams.WRAP_CONTENT, 
																		LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Margins are dp values scaled by density, e.g. 40 dp at density 2.0 gives 80 pixels.
		params.setMargins((int)(40.0f * density), 
				(int)(10.0f * density), 
				(int)(40.0f * density), 
				0);
		
		params.gravity = Gravity.CENTER;
		headerLayout.addView(statusLayout, params);
		
		iconView = new ImageView(this);
		iconView.setBackgroundDrawable(resourceLoader.getDrawable(this, 2130837777));
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
													LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.topMargin = (int)(10.0f * density);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		statusLayout.addView(iconView, params);
		
		statusText = new TextView(this);
		statusText.setTextSize(20);
		statusText.setText("");
		statusText.setGravity(Gravity.CENTER_HORIZONTAL);
		statusText.setTextColor(Color.WHITE);
		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.topMargin = (int)(10.0f * density);
		params.topMargin = (int)(8.0f * density);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		statusLayout.addView(statusText, params);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 
							0, 
							1.0f));
		
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		rootLayout.addView(linearLayout); 
		
		timeText = new TextView(this);
		timeText.setTextSize(28);
		timeText.setText("00:00");
		timeText.setTextColor(Color.BLACK);
		timeText.setGravity(Gravity.CENTER_HORIZONTAL);
		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				0, 1.0f);
		
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		params.bottomMargin = (int)(8.0f * density);
		
		linearLayout.addView(timeText, params);
		
		LinearLayout progressLayout = new LinearLayout(this);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				0, 2.0f);
		
		params.topMargin = (int)(15.0f * density);
		
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(progressLayout, params);
		
		progressBar = new SeekBar(this);
		// Disabled so the user cannot drag it; it only displays progress on a 0 to 60 scale.
		progressBar.setEnabled(false);
		progressBar.setMax(60);
		progressBar.setProgress(progress);
		progressBar.setBackgroundResource(2130837790);
		progressBar.setThumb(resourceLoader.getDrawable(context, 2130837793));
		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.setMargins((int)(15 * density), 
							(int)(10 * density), 
							(int)(15 * density), 0);
		
		progressLayout.addView(progressBar, params);
		
		textView = new TextView(this);
		textView.setTextSize(14);
		textView.setText("00:60");
		textView.setGravity(Gravity.RIGHT);
		textView.setTextColor(Color.BLACK);
		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.gravity = Gravity.RIGHT;
		params.setMargins(0, 0, (int)(15 * density), 0);
		progressLayout.addView(textView, params);
		
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(buttonLayout, 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 
						0, 3.0f));
		
		recordButton = new Button(this);
		recordButton.setBackgroundDrawable(resourceLoader.getDrawable(this, 2130837774));
		// Id 16 sends this button through onTouch, onLongClick and onClick: a long press starts
		// recording, release stops it, and a plain click in state 34 starts processing.
		recordButton.setId(16);
		
		recordButton.setOnTouchListener(this);
		recordButton.setOnLongClickListener(this);
		recordButton.setOnClickListener(this);
		recordButton.setText(2131362094);
		recordButton.setTextSize(20);
		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.setMargins((int)(20 * density), 0, (int)(20 * density), (int)(10 * density));
		
		buttonLayout.addView(recordButton, params);
		
		actionLayout = new LinearLayout(this);
		actionLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		actionLayout.setOrientation(LinearLayout.HORIZONTAL);
		// INVISIBLE rather than GONE keeps the row's space reserved, so the layout does not shift
		// when finishRecording shows it.
		actionLayout.setVisibility(View.INVISIBLE);
		
		discardButton = new Button(this);
		discardButton.setBackgroundResource(2130837772);
		discardButton.setTextSize(20);
		discardButton.setText(2131362097);
		discardButton.setId(17);
		
		discardButton.setOnClickListener(this);
		discardButton.setOnTouchListener(new ButtonTouchListener());
		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.gravity = Gravity.LEFT;
		// Both action buttons have weight 1, so they split the row's spare width evenly.
		params.weight = 1.0f;
		params.setMargins((int)(10 * density), 0, (int)(5 * density), 0);
		
		actionLayout.addView(discardButton, params);
		
		cancelButton = new Button(this);
		cancelButton.setBackgroundResource(2130837772);
		cancelButton.setTextSize(20);
		cancelButton.setText(2131361997);
		cancelButton.setId(18);
		
		cancelButton.setOnClickListener(this);
		cancelButton.setOnTouchListener(new ButtonTouchListener());
		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.gravity = Gravity.LEFT;
		params.weight = 1.0f;
		params.setMargins((int)(5 * density), 0, (int)(10 * density), 0);
		
		actionLayout.addView(cancelButton, params);
		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.weight = 2.0f;
		params.setMargins((int)(20 * density), 0, (int)(20 * density), 0);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		
		buttonLayout.addView(actionLayout, params);
		setContentView(rootLayout);
	}
	
	/**
	 * Sends audioUrl and the current contents of pathBuilder as extras with RESULT_OK, then
	 * closes. pathBuilder must still hold the path written by onLongClick; a later prepareAudioDir
	 * call would change what is returned.
	 */
	final void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("cn.com.evteria.walisms.ui.RecordActivity.audio_url", audioUrl);
		intent.putExtra("cn.com.evteria.walisms.ui.RecordActivity.audio_path", pathBuilder.toString());
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Returns the screen to state 32 after a discard. Playback and the spinner animation stop,
	 * labels and progress go back to their starting values, and the action buttons hide.
	 */
	private void resetRecording() {
		playing = false;
		
		if (player != null) {
			player.stop();
			player = null;
		}
		
		if (spinnerAnimation != null) {
			spinnerAnimation.stop();
			spinnerAnimation = null;
		}
		
		// Drops any queued message 48, the one onProgress posts, so none sent before the reset is
		// handled after it.
		handler.removeMessages(48);
		
		statusText.setText("");
		timeText.setText("00:00");
		
		iconView.setBackgroundDrawable(resourceLoader.getDrawable(this, 2130837777));
		iconView.setEnabled(false);
		
		recordButton.setText(2131362094);
		actionLayout.setVisibility(View.INVISIBLE);
		
		state = 32;
		progress = 1;
		
		progressBar.setProgress(progress);
	}
	
	private void startBackgroundTask() {
		new RecordFileLoader(this).start();
	}
	
	/**
	 * Posts message 50, shows the processing text and starts a RecordFileLoader for this activity;
	 * onClick calls this only in state 34.
	 */
	private void startProcessing() {
		handler.sendEmptyMessage(50);
		statusText.setText(2131362103);
		startBackgroundTask();
	}
	
	/**
	 * Stops and releases the recorder, shows the playback icon and the action buttons, and moves
	 * to state 34. recorder must be non-null; this holds when onTouch calls it in state 33,
	 * because onLongClick created the recorder.
	 */
	final void finishRecording() {
		recordButton.setText(2131362101);
		recordButton.setBackgroundDrawable(resourceLoader.getDrawable(this, 2130837774));
		
		statusText.setText(2131362099);
		actionLayout.setVisibility(View.VISIBLE);
		iconView.setEnabled(true);
		iconView.setBackgroundDrawable(resourceLoader.getDrawable(this, 2130837778));
		
		recorder.stop();
		recorder = null;
		
		state = 34;
	}

	/**
	 * Posts message 52 only while playing is true, the same message onPause posts when the
	 * activity is left during playback.
	 */
	@Override
	public void onPlaybackFinished() {
		if (playing && handler != null) {
			handler.sendEmptyMessage(52);
		}
	}

	/**
	 * Error code -2 posts message 64; every other code posts 65.
	 */
	@Override
	public void onError(int errCode) {
		DebugLog.debug("RecordActivity", "OnRecordError" + errCode);
		
		if (-2 == errCode) {
			handler.sendEmptyMessage(64);
		} else {
			handler.sendEmptyMessage(65);
		}
	}

	/**
	 * Posts message 53 only when state is 33; completion reported in any other state is ignored.
	 */
	@Override
	public void onComplete(File file, long time) {
		if (33 == state) {
			handler.sendEmptyMessage(53);
		}
	}

	@Override
	public void onCancelled() {
		if (handler != null) {
			handler.sendEmptyMessage(53);
		}
	}

	/**
	 * Progress arrives in milliseconds and is truncated to whole seconds, e.g. 2999 gives 2, which
	 * still triggers the short-clip toast in onTouch.
	 */
	@Override
	public void onProgress(int progress) {
		elapsedSeconds = progress / 1000;
		handler.sendEmptyMessage(48);
	}

	@Override
	public void onAudioStarted() {
		if (handler != null) {
			handler.sendEmptyMessage(57);
		}
	}
	
	/**
	 * Answers the listener query with resumed, which onPause and onDestroy set to false.
	 */
	@Override
	public boolean shouldContinue() {
		return resumed;
	}
	
	boolean playing;

	/**
	 * Dismissing a dialog clears pendingAction, so a later button callback is ignored.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		pendingAction = -1;
	}

	/**
	 * Handles only pendingAction 24628. The value is cleared first, and the positive button opens
	 * the system wireless settings.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (pendingAction) {
			case 24628:
				pendingAction = -1;
				if (DialogInterface.BUTTON1 == which) {
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case 21:
				// Stores the current time so the next onCreate skips the intro, then posts message
				// 56.
				preferences.putString("first_record_activity", 
						"" + System.currentTimeMillis());
				preferences.save();
				handler.sendEmptyMessage(56);
			break;
			
			case 22:
				// Playback toggles only in state 34, when a finished clip exists; tapping the
				// status block in any other state does nothing.
				if (state == 34) {
					if (playing) {
						statusText.setText(2131362099);
						iconView.setBackgroundDrawable(resourceLoader.getDrawable(this, 2130837778));
						
						if (player != null) {
							player.stop();
						}
						
						player = null;
						playing = false;
					} else {
						statusText.setText(2131362100);
						iconView.setBackgroundDrawable(resourceLoader.getDrawable(this, 2130837782));
	
						// A new player is created for each start; the previous one was stopped and
						// dropped when playback was turned off.
						player = new AmrPlayer(this, audioFile, this);
						player.start();
						playing = true;
					}
				}
			break;
			
			case 16:
				// Proceeds only in state 34; in state 32 the long press, not the click, starts
				// recording.
				if (RecordActivity.this.state != 32 && RecordActivity.this.state == 34) {
					startProcessing();
				}
			break;
			
			case 18:
				// Cancel deletes the clip and closes without setting a result.
				audioFile.delete();
				audioFile = null;
				
				if (playing) {
					if (player != null) {
						player.stop();
					}
					
					player = null;
					playing = false;
				}
				
				finish();
			break;
				
			case 17:
				// Discard deletes the clip and returns to state 32 so the user can record again.
				audioFile.delete();
				audioFile = null;
				resetRecording();
			break;
			
			default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		density = getResources().getDisplayMetrics().density;
		state = 32;
		
		resourceLoader = DrawableCache.getInstance();
		preferences = PreferenceStore.getInstance(this);
		
		// A missing first_record_activity value means the intro has not been dismissed yet.
		if (preferences.getString("first_record_activity") == null) {
			showIntroScreen();
		} else {
			buildRecordLayout();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Makes shouldContinue report false from now on.
		resumed = false;
		pathBuilder = null;
		resourceLoader = null;
		
		if (player != null) {
			player.stop();
			player = null;
		}
		
		if (spinnerAnimation != null) {
			spinnerAnimation.stop();
			spinnerAnimation = null;
		}
		
		audioFile = null;
		preferences = null;
		audioDir = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event deletes the clip, and only if one exists; the default handling
		// then finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && audioFile != null) {
			audioFile.delete();
			audioFile = null;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onLongClick(View view) {
		boolean retVal = false;
		
		// Starts recording only from state 32, so a long press during recording or after a
		// finished clip is ignored.
		if (view.getId() == 16 && state == 32) {
			state = 33;
			recordButton.setText(2131362096);
			statusText.setText(2131362098);
			prepareAudioDir();
			
			// The directory just built is rewritten into the full path: audioDir, then the current
			// time in milliseconds, then .amr.
			pathBuilder.delete(0, pathBuilder.length());
			pathBuilder.append(audioDir);
			pathBuilder.append(System.currentTimeMillis());
			pathBuilder.append(".amr");
			
			audioFile = new File(pathBuilder.toString());
			
			// A failure to create the file is only printed; recording still starts.
			try {
				audioFile.createNewFile();
			} catch(IOException e) {
				e.printStackTrace();
			}

			recorder = null;
			elapsedSeconds = 0;
			recorder = new AmrRecorder(this, audioFile, this);
			
			recorder.start();
			iconView.setBackgroundDrawable(resourceLoader.getDrawable(context, 2130968576));
			// Returning true consumes the long press, so no click follows it.
			retVal = true;
		}
		
		return retVal;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		resumed = false;
		
		// Leaving during playback posts the same message 52 that onPlaybackFinished sends.
		if (playing && handler != null) {
			handler.sendEmptyMessage(52);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	/**
	 * For the record button, a release or cancel during recording stops the clip and consumes the
	 * event, so no click follows. Other events only swap the button image and fall through to
	 * return false.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		boolean retVal = true;
		
		switch (view.getId()) {
			case 16:
				if (33 == state && (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || 
					motionEvent.getAction() == MotionEvent.ACTION_UP)) {
					
					// Clips shorter than 3 whole seconds are still finished; the toast only warns.
					if (elapsedSeconds < 3) {
						Toast.makeText(this, 2131362102, 
						Toast.LENGTH_SHORT).show();
					}
					
					finishRecording();
					break;
				}
				
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// Pressed-state image; release puts the normal one back.
					recordButton.setBackgroundDrawable(resourceLoader.getDrawable(this, 2130837775));
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP || 
					motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					recordButton.setBackgroundDrawable(resourceLoader.getDrawable(this, 2130837774));
				}
				// other touches are left unconsumed so the click and long-click listeners still fire
			
			default:
				retVal = false;
			break;
		}
		
		return retVal;
	}
}
