package com.evteria.walisms.ui.secure;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.activity.LockPatternActivity;
import com.evteria.walisms.ui.components.LockPatternStore;
import com.evteria.walisms.ui.components.LockPatternView;

import unnamed.AppUtils;

/**
 * Asks for the stored unlock pattern and finishes with RESULT_OK only when it matches. Five wrong
 * attempts of three or more cells lock the grid for 30 seconds.
 */
public class ConfirmLockPattern extends LockPatternActivity {

	/** The stages of the confirm screen; each sets the header and whether input is taken. */
	enum ConfirmStage {
		NeedToUnlock, NeedToUnlockWrong, LockedOut
	}

	/** Wrong attempts since the screen opened or since the last lockout ended. */
	int failedAttempts;

	/** Clears the grid some time after a wrong pattern. */
	Runnable resetRunnable = new ResetPatternRunnable(this);

	private CountDownTimer countdownTimer;

	private String packageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		long favorityId = intent.getLongExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", -1);
		// As in ConfirmLockPassword, the package to restart is read only for the background check.
		if (intent.getBooleanExtra("cn.com.evteria.walisms.utils.LockPatternUtils.service_check", false)) {
			packageName = intent.getStringExtra("cn.com.evteria.walisms.utils.LockPatternUtils.package_name");
		}
		lockStateController = new LockPatternStore(this, favorityId);
		buildLayout(false);
		PreferenceStore preferences = PreferenceStore.getInstance(this);
		patternView.setTactileFeedbackEnabled(preferences.getBoolean("pt_tacitle", true));
		patternView.setInStealthMode(!preferences.getBoolean("pt_no_steal_mode", true));
		patternView.setOnPatternListener(new ConfirmLockPatternListener(this));
		rootLayout.setDefaultTouchRecipient(patternView);
		if (savedInstanceState != null) {
			failedAttempts = savedInstanceState.getInt("num_wrong_attempts");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A lockout outlives the screen: its deadline is kept by LockPatternStore.
		long deadline = lockStateController.getLockoutDeadline();
		if (deadline != 0) {
			startLockout(deadline);
		} else {
			setStage(ConfirmStage.NeedToUnlock);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("num_wrong_attempts", failedAttempts);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from the background check restarts the guarded package, as in ConfirmLockPassword.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (packageName != null) {
				AppUtils.restartApp(this, packageName);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	void setStage(ConfirmStage stage) {
		switch (stage) {
		case NeedToUnlock:
			headerView.setText(2131362035);
			statusView.setText("");
			patternView.setEnabled(true);
			patternView.enableInput();
			patternView.clearPattern();
			break;
		case NeedToUnlockWrong:
			headerView.setText(2131362026);
			statusView.setText("");
			patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			patternView.setEnabled(true);
			patternView.enableInput();
			break;
		case LockedOut:
			// LockoutCountDownTimer fills header and status every second.
			patternView.clearPattern();
			patternView.setEnabled(false);
			break;
		}
	}

	/** Clears the wrong pattern after two seconds, unless a new drawing starts first. */
	void postClearPattern() {
		patternView.removeCallbacks(resetRunnable);
		patternView.postDelayed(resetRunnable, 2000);
	}

	/** Locks the grid until the deadline (elapsedRealtime), counting down each second. */
	void startLockout(long deadline) {
		setStage(ConfirmStage.LockedOut);
		long elapsedRealtime = SystemClock.elapsedRealtime();
		countdownTimer = new LockoutCountDownTimer(this, deadline - elapsedRealtime, 1000).start();
	}
}
