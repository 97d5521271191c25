package com.evteria.walisms.ui.secure;

/**
 * Task to update the message text after a wrong password.
 */
class ConfirmResetTask implements Runnable {

	final ConfirmLockPassword activity;

	ConfirmResetTask(ConfirmLockPassword act) {
		this.activity = act;
	}

	@Override
	public void run() {
		// Posted by showError 3000 ms after a wrong password, and replaces the error message.
		activity.messageView.setText(2131362047);
	}
}
