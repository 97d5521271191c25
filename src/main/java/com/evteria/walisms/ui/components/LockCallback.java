/*
 * Receives whether an entered lock matched, plus a timeout value.
 */
package com.evteria.walisms.ui.components;

public interface LockCallback {
	public void onResult(boolean match, int timeout);
}
