/*
 * Turns an adapter position into an action from the owning menu's action list and forwards it to
 * the menu's listener, if one is set.
 */
package com.evteria.walisms.ui.components;

import android.view.View;
import android.widget.AdapterView;

class WrappedItemClickListener implements AdapterView.OnItemClickListener {
    final SAttachmentMenu menu;

    WrappedItemClickListener(SAttachmentMenu windowAttachmentMenu) {
        this.menu = windowAttachmentMenu;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.menu.itemClickListener != null) {
            // The modulo wraps positions past the list end: with 3 actions, position 4 maps to
            // index 1. An empty list throws ArithmeticException here.
            int menuActionID = position % this.menu.menuActions.size();
            int action = this.menu.menuActions.get(menuActionID);
            this.menu.itemClickListener.onItemClick(parent, view, action, id);
        }
    }
}
