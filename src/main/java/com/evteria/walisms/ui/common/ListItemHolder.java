/*
 * Keeps one list row's icon and text views plus a timestamp, so adapters can reuse rows.
 */
package com.evteria.walisms.ui.common;

import android.widget.ImageView;
import android.widget.TextView;

public class ListItemHolder {
   public ImageView iconView;
   public TextView titleView;
   public TextView countView;
   public TextView subtitleView;
   public TextView dateView;
   public long timestamp;

   public ListItemHolder() {
   }
}
