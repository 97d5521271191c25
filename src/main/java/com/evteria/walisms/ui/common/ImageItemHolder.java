/*
 * Row holder with one extra icon view beyond the extended holder's fields.
 */
package com.evteria.walisms.ui.common;

import android.widget.ImageView;

public class ImageItemHolder extends ExtendedItemHolder {
   public ImageView extraIconView;

   public ImageItemHolder() {
   }
}
