package com.evteria.walisms.ui.components;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while it is pressed, for buttons whose background has no pressed state. It returns
 * false, so the view's own click handling still runs. The view itself is dimmed, not its
 * background, because DrawableCache hands the same drawable to several views.
 */
public class ButtonTouchListener implements View.OnTouchListener {
	private static final float PRESSED_ALPHA = 0.6f;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(PRESSED_ALPHA);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			v.setAlpha(1f);
			break;
		default:
			break;
		}
		return false;
	}
}
