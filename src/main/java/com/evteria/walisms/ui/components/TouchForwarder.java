package com.evteria.walisms.ui.components;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards touch events to the gesture detector of an {@link ExpTablePopup}.
 */
class TouchForwarder implements View.OnTouchListener {
	/**
	 * Actual owner.
	 */
	final ExpTablePopup owner;

	/**
	 * Creates a new instance of the {@link TouchForwarder} and assigns it to
	 * the actual {@link ExpTablePopup} object.
	 * 
	 * @param inputMethodPopup
	 *            To assign to the actual {@link ExpTablePopup} object
	 */
	TouchForwarder(ExpTablePopup inputMethodPopup) {
		super();
		this.owner = inputMethodPopup;
	}

	/**
	 * Forwards the touch to the owner.
	 * 
	 * @param v
	 *            View object that has been touched
	 * @param event
	 *            {@link MotionEvent}, that has been catched
	 * @return true, if the owner has handled this touch
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return owner.gestureDetector.onTouchEvent(event);
	}
}
