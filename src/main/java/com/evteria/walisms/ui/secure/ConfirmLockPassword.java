/*
 * Asks for the stored password and finishes with RESULT_OK when LockPatternStore accepts it,
 * otherwise shows an error and clears the input. Submission comes from the IME Done action or the
 * view with id 17, and cancelling from id 16 or Back. When the launching intent sets the
 * service_check extra, the package named in the intent is restarted through AppUtils on cancel or
 * Back.
 */
package com.evteria.walisms.ui.secure;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evteria.walisms.ui.activity.LockPasswordActivity;
import com.evteria.walisms.ui.components.LockPatternStore;

import unnamed.AppUtils;

public class ConfirmLockPassword extends LockPasswordActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	/**
	 * Set only when service_check is true; null means cancel and Back restart no app.
	 */
	private String packageName;

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			checkPassword();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (packageName != null) {
				AppUtils.restartApp(this, packageName);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showError(int msg) {
		messageView.setText(msg);
		passwordInput.setText(null);
		// After 3000 ms a ConfirmResetTask replaces the error message; each wrong attempt posts
		// another task.
		handler.postDelayed(new ConfirmResetTask(this), 3000);
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		cancelButton.setOnClickListener(this);
		continueButton.setOnClickListener(this);
		passwordInput.setOnEditorActionListener(this);
		messageView.setText(2131362041);
	}

	protected void checkPassword() {
		String entered = passwordInput.getText().toString();
		if (lockStateController.checkPassword(entered)) {
			setResult(RESULT_OK);
			finish();
		} else {
			showError(2131362026);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 16:
			setResult(RESULT_CANCELED);
			if (packageName != null) {
				AppUtils.restartApp(this, packageName);
			}
			finish();
			break;
		case 17:
			checkPassword();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The favority_id extra, defaulting to -1, keys the LockPatternStore created below.
		startTime = intent.getLongExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", -1);
		boolean autoCheckServer = intent.getBooleanExtra("cn.com.evteria.walisms.utils.LockPatternUtils.service_check", false);
		if (autoCheckServer) {
			packageName = intent.getStringExtra("cn.com.evteria.walisms.utils.LockPatternUtils.package_name");
		}
		lockStateController = new LockPatternStore(this, startTime);
		buildLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
