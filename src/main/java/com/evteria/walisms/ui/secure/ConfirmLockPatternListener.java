/*
 * Checks each pattern drawn on the confirm screen against the stored lock. A match returns
 * RESULT_OK and closes the activity. A miss shows the wrong stage and schedules a clear, and the
 * fifth counted miss starts a lockout whose deadline comes from the lock state controller.
 * Starting or clearing a drawing cancels the pending resetRunnable.
 */
package com.evteria.walisms.ui.secure;

import android.app.Activity;

import com.evteria.walisms.ui.components.LockPatternView;

import java.util.List;

class ConfirmLockPatternListener implements LockPatternView.OnPatternListener {
	
	final ConfirmLockPattern pattern;
	
	ConfirmLockPatternListener(ConfirmLockPattern pattern) {
		super();
		this.pattern = pattern;
	}

	@Override
	public void onPatternStart() {
	    pattern.patternView.removeCallbacks(pattern.resetRunnable);
	    
	}

	// <editor-fold defaultstate="collapsed" desc="onPatternCellAdded">
	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

	}

	// </editor-fold>

    @Override
    public void onPatternCleared() {
	pattern.patternView.removeCallbacks(pattern.resetRunnable);
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
	if (this.pattern.lockStateController.checkPattern(pattern)) {

	    this.pattern.setResult(Activity.RESULT_OK);
	    this.pattern.finish();

	} else if (pattern.size() >= 3) {
	    // only attempts of at least three cells count; the fifth one locks out
	    this.pattern.failedAttempts++;

	    // For counts one to four the user just retries; the fifth counted miss starts the lockout.
	    if (this.pattern.failedAttempts >= 5) {

		long deadline = this.pattern.lockStateController
			.startLockout();

		this.pattern.startLockout(deadline);
	    } else {
		this.pattern.setStage(ConfirmLockPattern.ConfirmStage.NeedToUnlockWrong);
		this.pattern.postClearPattern();
	    }
	} else  {
	    // Misses shorter than three cells are shown as wrong but never counted, so they cannot
	    // cause a lockout.
	    this.pattern.setStage(ConfirmLockPattern.ConfirmStage.NeedToUnlockWrong);
	    this.pattern.postClearPattern();
	}
    }

	

}
