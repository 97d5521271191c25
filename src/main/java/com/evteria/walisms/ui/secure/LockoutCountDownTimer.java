/*
 * Counts down a lockout on the confirm screen, showing the seconds left on each tick; on finish it
 * clears failedAttempts and returns to NeedToUnlock.
 */
package com.evteria.walisms.ui.secure;

import android.os.CountDownTimer;

class LockoutCountDownTimer extends CountDownTimer {

    final ConfirmLockPattern pattern ;
    
    LockoutCountDownTimer(ConfirmLockPattern pattern, long millisInFuture,
	    long countDownInterval) {
	super(millisInFuture, countDownInterval);
	this.pattern = pattern;
    }

    @Override
    public void onFinish() {
	pattern.failedAttempts = 0;
	pattern.setStage(ConfirmLockPattern.ConfirmStage.NeedToUnlock);
    }

    @Override
    public void onTick(long millisUntilFinished) {
	pattern.headerView.setText(2131362036);

	// Integer division truncates; for example, 29500 ms shows 29 seconds.
	final int secondsRemaining = (int) (millisUntilFinished / 1000);
	pattern.statusView.setText(pattern.getString(
		2131362037,
		secondsRemaining));
	}

}
