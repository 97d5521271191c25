/*
 * Callback that is told which page index has been selected.
 */
package com.evteria.walisms.ui.components;

public interface OnPageChangeListener {
	
	public void onPageSelected(int page);
}
