/*
 * List adapter that pairs each label from a string-array resource with an int value and builds
 * every row in code, with the label on the left and the value text and an icon on the right. The
 * labels array sets the row count, and values is indexed by the same positions, so it must be at
 * least as long as labels for getView and getItem. Text color and the icon drawable come from the
 * base adapter, which loads them in the constructor.
 */
package com.evteria.walisms.ui.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.walisms.settings.BaseItemAdapter;

public final class ValueListAdapter extends BaseItemAdapter {
   private float density;
   private String[] labels;
   private int arrayResId;
   private int[] values;

   public ValueListAdapter(Context context, int layoutId, int arrayResId, int[] values, float density) {
      // The layout id is stored in the base adapter's style field.
      this.style = layoutId;
      this.context = context;
      this.arrayResId = arrayResId;
      this.labels = context.getResources().getStringArray(arrayResId);
      // values is kept by reference, so setValue also writes into the caller's array.
      this.values = values;
      this.density = density;
      this.loadColors();
      this.loadDrawables();
   }

   /**
    * Builds one row: a horizontal layout holds the label and a weighted inner layout, and that
    * inner layout holds the right-aligned value text followed by the icon. The holder is stored as
    * the row's tag so getView can refill a recycled row without view lookups.
    */
   private View createItemView() {
      ValueListAdapter.ItemHolder holder = new ValueListAdapter.ItemHolder();
      LinearLayout itemLayout = new LinearLayout(this.context);
      itemLayout.setOrientation(0);
      itemLayout.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
      TextView labelView = this.createLabelView(this.context);
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
      labelParams.gravity = 16;
      // The 6 dp margins scale with density: 6 pixels at density 1.0 and 12 pixels at 2.0.
      labelParams.topMargin = (int)(6.0F * this.density);
      labelParams.bottomMargin = (int)(6.0F * this.density);
      itemLayout.addView(labelView, labelParams);
      holder.labelView = labelView;
      LinearLayout valueLayout = new LinearLayout(this.context);
      valueLayout.setOrientation(0);
      LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      // Gravity 21 is vertical center with right alignment; the icon below uses 19, which is
      // vertical center with left alignment.
      valueLayoutParams.gravity = 21;
      itemLayout.addView(valueLayout, valueLayoutParams);
      TextView valueView = this.createLabelView(this.context);
      valueView.setGravity(5);
      LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      valueParams.gravity = 21;
      valueParams.leftMargin = (int)(6.0F * this.density);
      valueParams.rightMargin = (int)(6.0F * this.density);
      valueLayout.addView(valueView, valueParams);
      holder.valueView = valueView;
      ImageView iconView = new ImageView(this.context);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(-2, -2);
      iconParams.gravity = 19;
      valueLayout.addView(iconView, iconParams);
      holder.iconView = iconView;
      itemLayout.setTag(holder);
      return itemLayout;
   }

   protected TextView createLabelView(Context context) {
      TextView view = new TextView(context);
      view.setSingleLine(true);
      view.setTextSize(18.0F);
      // Marquee ellipsizing on a single line scrolls long text instead of cutting it, but only
      // while the view is selected.
      view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      return view;
   }

   /**
    * This method and the two below return null or 0, or ignore the write, for an out-of-range
    * index; getItem and getView index the arrays directly instead.
    */
   public final String getLabel(int index) {
      return index < this.labels.length && index >= 0?this.labels[index]:null;
   }

   public final void setValue(int index, int value) {
      if(index < this.values.length && index >= 0) {
         this.values[index] = value;
      }

   }

   public final int getValue(int index) {
      return index < this.values.length && index >= 0?this.values[index]:0;
   }

   @Override
   public int getCount() {
      // The row count follows labels only, and a null labels array gives 0 rows.
      return this.labels != null?this.labels.length:0;
   }

   @Override
   public Object getItem(int position) {
      return Integer.valueOf(this.values[position]);
   }

   @Override
   public long getItemId(int position) {
      return (long)position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View itemView;
      // A recycled row's tag must be an ItemHolder, which holds for every row made by
      // createItemView.
      if(convertView == null) {
         itemView = this.createItemView();
      } else {
         itemView = convertView;
      }

      ValueListAdapter.ItemHolder holder = (ValueListAdapter.ItemHolder)itemView.getTag();
      TextView labelView = holder.labelView;
      labelView.setTextColor(this.textColor);
      labelView.setText(this.labels[position]);
      TextView valueView = holder.valueView;
      valueView.setTextColor(this.textColor);
      // the first two rows use a format string, the others append a unit
      if(position < 2) {
         // For example, value 5 in row 0 is formatted into the string resource, while in row 3 it
         // becomes "5" followed by the unit string.
         valueView.setText(this.context.getString(2131362419, Integer.valueOf(this.values[position])));
      } else {
         valueView.setText(this.values[position] + this.context.getString(2131362424));
      }

      holder.iconView.setBackgroundDrawable(this.iconDrawable);
      return itemView;
   }

   /**
    * Caches one row's three views and is stored as that row's tag.
    */
   public final class ItemHolder {
      public TextView labelView;
      public TextView valueView;
      public ImageView iconView;
   }
}
