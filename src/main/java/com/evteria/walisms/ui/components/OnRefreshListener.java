/*
 * Callback with no arguments, invoked to request a refresh.
 */
package com.evteria.walisms.ui.components;

public interface OnRefreshListener {
	public void onRefresh();
}
