/*
 * Clears the drawing on the confirm screen; ConfirmLockPatternListener cancels it when a new
 * drawing starts.
 */
package com.evteria.walisms.ui.secure;

class ResetPatternRunnable implements Runnable {

    final ConfirmLockPattern pattern;

    ResetPatternRunnable(ConfirmLockPattern pattern) {
	super();
	this.pattern = pattern;
    }

    @Override
    public void run() {
	pattern.patternView.clearPattern();
    }

}
