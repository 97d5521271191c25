/*
 * Defers a password stage change: run calls updateStage with the stage captured at construction.
 */
package com.evteria.walisms.ui.secure;

class ChoosePasswordRunnable implements Runnable {

    final ChooseLockPassword password;
    final ChooseLockPassword.PasswordStage stage;

    ChoosePasswordRunnable(ChooseLockPassword password, ChooseLockPassword.PasswordStage stage) {
	super();
	this.password = password;
	this.stage = stage;
    }

    @Override
    public void run() {
	password.updateStage(stage);
    }

}
