/*
 * Extends the list row holder with side icons, a state value and a reusable text buffer.
 */
package com.evteria.walisms.ui.common;

import android.widget.ImageView;

public class ExtendedItemHolder extends ListItemHolder {
   public StringBuilder textBuffer = new StringBuilder(256);
   public int state;
   public ImageView leftIconView;
   public ImageView rightIconView;
}
