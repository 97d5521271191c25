package com.evteria.walisms.ui.secure;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evteria.walisms.ui.activity.LockPasswordActivity;
import com.evteria.walisms.ui.components.LockPatternStore;

/**
 * Lets the user choose a numeric password: enter it, enter it again to confirm, then save it with
 * LockPatternStore and finish with RESULT_OK.
 */
public class ChooseLockPassword extends LockPasswordActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	/** Fewest and most digits a password may have. */
	private static final int MIN_LENGTH = 4;
	private static final int MAX_LENGTH = 16;

	/** How long an error message stays before the stage text returns. */
	private static final long ERROR_MESSAGE_TIMEOUT = 3000;

	/** The stages of choosing; each shows its own message. */
	enum PasswordStage {

		/** 第一次输入 */
		Introduction(2131362042),

		/** 再次输入确认 */
		NeedToConfirm(2131362043),

		/** 两次输入不一致 */
		ConfirmWrong(2131362044);

		final int messageId;

		PasswordStage(int messageId) {
			this.messageId = messageId;
		}
	}

	private PasswordStage uiStage = PasswordStage.Introduction;

	/** The password entered at the first stage, waiting to be confirmed. */
	private String firstPassword;

	/** The delayed return to a stage after an error, while it is still pending. */
	private Runnable pendingReset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The id defaults to -1 when absent and selects the store that LockPatternStore works on.
		long favorityId = intent.getLongExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", -1);
		lockStateController = new LockPatternStore(this, favorityId);
		buildLayout();
		cancelButton.setOnClickListener(this);
		continueButton.setOnClickListener(this);
		passwordInput.setOnEditorActionListener(this);
		if (savedInstanceState == null) {
			updateStage(PasswordStage.Introduction);
		} else {
			firstPassword = savedInstanceState.getString("first_pin");
			updateStage(PasswordStage.values()[savedInstanceState.getInt("ui_stage")]);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ui_stage", uiStage.ordinal());
		outState.putString("first_pin", firstPassword);
	}

	/** Shows the stage's message. */
	protected void updateStage(PasswordStage stage) {
		uiStage = stage;
		messageView.setText(stage.messageId);
	}

	/** Returns the message telling why the password cannot be used, or null when it can. */
	private String validatePassword(String password) {
		if (password.length() < MIN_LENGTH) {
			return getString(2131362045, MIN_LENGTH);
		}
		if (password.length() > MAX_LENGTH) {
			return getString(2131362046, MAX_LENGTH);
		}
		return null;
	}

	/** Shows the error, clears the input and returns to the given stage after a while. */
	private void showError(String msg, PasswordStage next) {
		messageView.setText(msg);
		passwordInput.setText(null);
		pendingReset = new ChoosePasswordRunnable(this, next);
		handler.postDelayed(pendingReset, ERROR_MESSAGE_TIMEOUT);
	}

	private void handleNext() {
		String password = passwordInput.getText().toString();
		if (pendingReset != null) {
			handler.removeCallbacks(pendingReset);
			pendingReset = null;
		}
		if (uiStage == PasswordStage.Introduction || uiStage == PasswordStage.ConfirmWrong) {
			String error = validatePassword(password);
			if (error != null) {
				showError(error, PasswordStage.Introduction);
				return;
			}
			firstPassword = password;
			passwordInput.setText(null);
			updateStage(PasswordStage.NeedToConfirm);
		} else if (uiStage == PasswordStage.NeedToConfirm) {
			if (password.equals(firstPassword)) {
				lockStateController.savePassword(password, 0);
				setResult(RESULT_OK);
				finish();
			} else {
				// Both entries start over.
				firstPassword = null;
				passwordInput.setText(null);
				updateStage(PasswordStage.ConfirmWrong);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 16:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case 17:
			handleNext();
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The IME Done action acts as the continue button.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			handleNext();
			return true;
		}
		return false;
	}
}
