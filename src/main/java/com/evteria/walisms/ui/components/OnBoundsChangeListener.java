/*
 * Callback that receives new left, top, right and bottom edge values.
 */
package com.evteria.walisms.ui.components;

public interface OnBoundsChangeListener {
	public void onBoundsChanged(int left, int top, int right, int bottom);
}
