/*
 * Runnable that clears the pattern view of the ChooseLockPattern it holds.
 */
package com.evteria.walisms.ui.secure;

/**
 * 清除屏幕图案的任务
 */
class PatternClearTask implements Runnable {

	final ChooseLockPattern activity;

	PatternClearTask(ChooseLockPattern act) {
		this.activity = act;
	}

	@Override
	public void run() {
		activity.patternView.clearPattern();
	}
}
