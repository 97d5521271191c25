/*
 * Reacts to the pattern view while a new unlock pattern is being chosen. A finished drawing is
 * judged by the activity's current stage: in Introduction or ChoiceTooShort it is stored if long
 * enough, and in the confirm stages it is compared with the stored copy. Each outcome moves the
 * activity on through setUiStage. Starting or clearing a drawing cancels the pending
 * clearPatternTask, so a delayed wipe cannot erase fresh input.
 */
package com.evteria.walisms.ui.secure;

import com.evteria.walisms.ui.components.LockPatternView;

import java.util.ArrayList;
import java.util.List;

class ChooseLockPatternListener implements LockPatternView.OnPatternListener {

    final ChooseLockPattern pattern;

    ChooseLockPatternListener(ChooseLockPattern pattern) {
	super();
	this.pattern = pattern;
    }

    private void patternInProgress() {
	pattern.headerView.setText(2131362019);
	pattern.statusView.setText("");
	pattern.restartButton.setEnabled(false);
	pattern.confirmButton.setEnabled(false);
    }

    // <editor-fold defaultstate="collapsed" desc="onPatternCellAdded">
    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern)
    {
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onPatternCleared">
    @Override
    public void onPatternCleared() {
	pattern.patternView.removeCallbacks(pattern.clearPatternTask);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onPatternDetected">
    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
	if (this.pattern.uiStage == ChooseLockPattern.Stage.NeedToConfirm
		|| this.pattern.uiStage == ChooseLockPattern.Stage.ConfirmWrong) {
	    if (this.pattern.chosenPattern == null) {
		throw new IllegalStateException(
			"null chosen pattern in stage 'need to confirm");
	    }

	    // List equality compares cells in order, so the same cells drawn in another order count as
	    // wrong.
	    if (this.pattern.chosenPattern.equals(pattern)) {
		this.pattern.setUiStage(ChooseLockPattern.Stage.ChoiceConfirmed);
	    } else {
		this.pattern.setUiStage(ChooseLockPattern.Stage.ConfirmWrong);
	    }
	} else if (this.pattern.uiStage == ChooseLockPattern.Stage.Introduction
		|| this.pattern.uiStage == ChooseLockPattern.Stage.ChoiceTooShort) {
	    // a new pattern needs at least four cells
	    if (pattern.size() < 4) {
		// For example, a three-cell drawing lands in ChoiceTooShort, nothing is stored, and the
		// user may draw again.
		this.pattern
			.setUiStage(ChooseLockPattern.Stage.ChoiceTooShort);
	    } else {
		// Keeps its own copy, so later changes to the list passed in do not alter the stored
		// choice.
		this.pattern.chosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
		this.pattern
			.setUiStage(ChooseLockPattern.Stage.FirstChoiceValid);
	    }
	} else {
	    // A drawing in any other stage, such as FirstChoiceValid, is treated as a programming
	    // error.
	    throw new IllegalStateException("Unexpected stage "
		    + this.pattern.uiStage + " when " + "entering the pattern.");
	}
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onPatternStart">
    @Override
    public void onPatternStart() {

	pattern.patternView.removeCallbacks(pattern.clearPatternTask);
	patternInProgress();

    }
    // </editor-fold>

}
