/*
 * Drives a two-pass lock pattern setup: the user draws a pattern, draws it again to confirm, and
 * the result is saved through LockPatternStore before the activity finishes. Each Stage bundles
 * the header and status text, both button states and whether the pattern view takes input, and
 * setUiStage applies one Stage to all these views at once. Button clicks and the Back and Menu
 * keys move between stages, while pattern events go to a ChooseLockPatternListener holding this
 * activity. The current stage and chosen pattern survive recreation through the saved instance
 * state.
 */
package com.evteria.walisms.ui.secure;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.evteria.walisms.ui.activity.LockPatternActivity;
import com.evteria.walisms.ui.components.LockPatternStore;
import com.evteria.walisms.ui.components.LockPatternView;
import com.evteria.walisms.ui.components.PatternHelper;

import java.util.Collections;
import java.util.List;

public class ChooseLockPattern extends LockPatternActivity implements View.OnClickListener {

	/** 选好的屏幕图案 */
	protected List<LockPatternView.Cell> chosenPattern = null;

	/** 屏幕图案选项 */
	private final List<LockPatternView.Cell> demoPattern = Collections.unmodifiableList(PatternHelper.asList(//
			new LockPatternView.Cell[] { LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(0, 1), LockPatternView.Cell.of(1, 1), LockPatternView.Cell.of(2, 1) }));

	/** 屏幕图案事件监听 */
	protected LockPatternView.OnPatternListener patternListener = new ChooseLockPatternListener(this);

	/** 清除图案的Runnable */
	Runnable clearPatternTask = new PatternClearTask(this);
	/** 预先设置的收藏ID */
	private long favorityId = -1;

	/**
	 * Gone hides the button; onClick acts only on Retry and Cancel and throws for any other left
	 * state.
	 */
	enum LeftButtonState {

		Cancel(2131362020, true), CancelDisabled(2131362020, false), Retry(2131362021, true), RetryDisabled(2131362021, false), Gone(-1, false);

		/** 左侧按钮显示的文字 */
		final int textId;
		/** 是否可点击 */
		final boolean enabled;

		LeftButtonState(int textId, boolean enabled) {
			this.textId = textId;
			this.enabled = enabled;
		}
	}

	/**
	 * 右按钮状态
	 */
	enum RightButtonState {

		Continue(2131362022, true), ContinueDisabled(2131362022, false), Confirm(2131362024, true), ConfirmDisabled(2131362024, false), Ok(
				android.R.string.ok, true);

		/** 右按钮显示的文字 */
		final int textId;
		/** 是否可点击 */
		final boolean enabled;

		RightButtonState(int textId, boolean enabled) {
			this.textId = textId;
			this.enabled = enabled;
		}
	}

	/**
	 * A messageId of -1 means no status message. onSaveInstanceState stores the ordinal and
	 * onCreate indexes cloneValues() with it, so reordering the constants changes which stage a
	 * saved state restores.
	 */
	protected static enum Stage {

		/** 准备阶段 */
		Introduction(2131362028, LeftButtonState.Cancel, RightButtonState.ContinueDisabled, 2131362029, true),

		/** 帮助阶段 */
		HelpScreen(2131362030, LeftButtonState.Gone, RightButtonState.Ok, -1, false),

		/** 所选图案太短 */
		ChoiceTooShort(2131362031, LeftButtonState.Retry, RightButtonState.ContinueDisabled, -1, true),

		/** 第一次输入 */
		FirstChoiceValid(2131362032, LeftButtonState.Retry, RightButtonState.Continue, -1, false),

		/** 需要确认 */
		NeedToConfirm(2131362033, LeftButtonState.CancelDisabled, RightButtonState.ConfirmDisabled, -1, true),

		/** 确认错了 */
		ConfirmWrong(2131362026, LeftButtonState.Cancel, RightButtonState.ConfirmDisabled, -1, true),

		/** choice confirmed, ready to finish */
		ChoiceConfirmed(2131362034, LeftButtonState.Cancel, RightButtonState.Confirm, -1, false);

		Stage(int headerId, LeftButtonState left, RightButtonState right, int messageId, boolean enablePattern) {
			this.headerId = headerId;
			this.leftButton = left;
			this.rightButton = right;
			this.messageId = messageId;
			this.patternEnabled = enablePattern;
		}

		final int headerId;
		final LeftButtonState leftButton;
		final RightButtonState rightButton;
		final int messageId;
		final boolean patternEnabled;

		public static Stage[] cloneValues() {
			return Stage.values().clone();
		}
	}

	Stage uiStage = Stage.Introduction;

	/**
	 * 设置所绘屏幕密码状态
	 * 
	 * @param stage
	 *            所绘屏幕密码状态
	 */
	protected void setUiStage(Stage stage) {
		uiStage = stage;
		// Only the ChoiceTooShort header is a format string, filled with the value 4; every other
		// header is set directly by id.
		if (stage == Stage.ChoiceTooShort) {
			headerView.setText(getResources().getString(stage.headerId, 4));
		} else {
			headerView.setText(stage.headerId);
		}
		// The status text is emptied for stages without a message so text from the previous stage
		// does not remain.
		if (stage.messageId == -1) {
			statusView.setText("");
		} else {
			statusView.setText(stage.messageId);
		}

		if (stage.leftButton == LeftButtonState.Gone) {
			restartButton.setVisibility(View.GONE);
		} else {
			restartButton.setVisibility(View.VISIBLE);
			restartButton.setText(stage.leftButton.textId);
			restartButton.setEnabled(stage.leftButton.enabled);
		}

		confirmButton.setText(stage.rightButton.textId);
		confirmButton.setEnabled(stage.rightButton.enabled);

		if (stage.patternEnabled) {
			patternView.enableInput();
		} else {
			patternView.disableInput();
		}
		// Correct is applied first; only the two failing stages below switch it to Wrong.
		patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

		// Introduction and NeedToConfirm start with an empty grid, HelpScreen animates the demo
		// pattern, the failing stages schedule a clear, and the remaining stages keep the drawing
		// visible.
		switch (uiStage) {
		case Introduction:
			patternView.clearPattern();
			break;
		case HelpScreen:
			patternView.setPattern(LockPatternView.DisplayMode.Animate, demoPattern);
			break;
		case ChoiceTooShort:
			patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			scheduleClearPattern();
			break;
		case FirstChoiceValid:
			break;
		case NeedToConfirm:
			patternView.clearPattern();
			break;
		case ConfirmWrong:
			patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			scheduleClearPattern();
			break;
		case ChoiceConfirmed:
			break;
		}
	}

	/**
	 * 调度清除图案操作
	 */
	private void scheduleClearPattern() {
		// Removing any pending clear first means repeated failures restart the 2000 ms delay
		// rather than stacking clears.
		patternView.removeCallbacks(clearPatternTask);
		patternView.postDelayed(clearPatternTask, 2000);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View viewButton) {
		// Retry discards the first pattern and restarts at Introduction; Cancel finishes with
		// RESULT_FIRST_USER.
		if (viewButton == restartButton) {
			if (uiStage.leftButton == LeftButtonState.Retry) {
				chosenPattern = null;
				patternView.clearPattern();
				setUiStage(Stage.Introduction);
			} else if (uiStage.leftButton == LeftButtonState.Cancel) {
				setResult(RESULT_FIRST_USER);
				finish();
			} else {
				throw new IllegalStateException("left footer button pressed, but stage of " + uiStage + " doesn't make sense");
			}
		} else if (viewButton == confirmButton) {
			// Each enabled right state is valid in exactly one stage, checked before acting:
			// Continue in FirstChoiceValid, Confirm in ChoiceConfirmed, Ok in HelpScreen. Disabled
			// states match no branch and do nothing.
			if (uiStage.rightButton == RightButtonState.Continue) {
				if (uiStage != Stage.FirstChoiceValid) {
					throw new IllegalStateException("expected ui stage " + Stage.FirstChoiceValid + " when button is " + RightButtonState.Continue);
				}
				setUiStage(Stage.NeedToConfirm);
			} else if (uiStage.rightButton == RightButtonState.Confirm) {
				if (uiStage != Stage.ChoiceConfirmed) {
					throw new IllegalStateException("expected ui stage " + Stage.ChoiceConfirmed + " when button is " + RightButtonState.Confirm);
				}
				commitPattern();
			} else if (uiStage.rightButton == RightButtonState.Ok) {
				if (uiStage != Stage.HelpScreen) {
					throw new IllegalStateException("Help screen is only mode with ok button, but " + "stage is " + uiStage);
				}
				patternView.clearPattern();
				patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
				setUiStage(Stage.Introduction);
			}
		}
	}

	/**
	 * 将设置好的图案保存 保存完毕后关闭当前Activity
	 */
	private void commitPattern() {
		// Read before savePattern; when fallback is not allowed, the commit also turns
		// vibrate-on-touch on and error display off.
		boolean firstCommit = !lockStateController.isFallbackAllowed();

		lockStateController.savePattern(chosenPattern);
		lockStateController.setStealthMode(true);
		if (firstCommit) {
			lockStateController.setVibrateOnTouch(true);
			lockStateController.setShowErrors(false);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		favorityId = intent.getLongExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", -1);
		lockStateController = new LockPatternStore(this, favorityId);
		buildLayout(true);
		patternView.setOnPatternListener(patternListener);

		patternView.setTactileFeedbackEnabled(lockStateController.isLockSupported());
		restartButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		rootLayout.setDefaultTouchRecipient(patternView);

		// After recreation the saved ordinal picks the stage, e.g. 3 restores FirstChoiceValid.
		if (savedInstanceState == null) {
			setUiStage(Stage.Introduction);
		} else {
			String pattern = savedInstanceState.getString("chosenPattern");
			if (pattern != null) {
				chosenPattern = LockPatternStore.toPattern(pattern);
			}
			int stageId = savedInstanceState.getInt("uiStage");
			setUiStage(Stage.cloneValues()[stageId]);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on its first press leaves the help screen and Menu opens it from Introduction;
		// anything not consumed goes to the superclass.
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				if (uiStage == Stage.HelpScreen) {
					setUiStage(Stage.Introduction);
					processed = true;
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (uiStage == Stage.Introduction) {
				processed = true;
				setUiStage(Stage.HelpScreen);
			}
		}
		return processed ? processed : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("uiStage", uiStage.ordinal());
		if (chosenPattern != null) {
			outState.putString("chosenPattern", LockPatternStore.patternToString(chosenPattern));
		}
	}
}
