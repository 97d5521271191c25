/*
 * Supplies rows for a list of social accounts, built in code rather than inflated. Each row holds
 * an account icon, a label, an action icon that shows bound or unbound state, and a status icon.
 * Labels come from a string array resource and icons from a parallel int array, and the text color
 * is chosen once from colorMode. getView ties position 0 to the Sina login state and position 1 to
 * the Tencent one, and routes clicks on both icons to the page.
 */
package com.evteria.walisms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import unnamed.ThemeManager;

public final class SocialAccountListAdapter extends BaseAdapter {
   private String[] labels;
   private int[] icons;
   /**
    * Held weakly so the adapter does not keep the activity alive. The constructor requires an
    * Activity, and getView requires a SocialAccountPage.
    */
   private WeakReference<Activity> activityRef;
   private float density;
   private int colorMode;
   private int textColor;

   public SocialAccountListAdapter(Context context, int colorMode, int labelsResId, float density, int[] icons) {
      this.activityRef = new WeakReference<>((Activity)context);
      this.labels = context.getResources().getStringArray(labelsResId);
      this.density = density;
      this.colorMode = colorMode;
      // Must follow the activityRef and colorMode assignments, because it reads both.
      this.resolveTextColor();
      this.icons = icons;
   }

   private View createRow() {
      SocialAccountListAdapter.ViewHolder holder = new SocialAccountListAdapter.ViewHolder();
      Context context = this.activityRef.get();
      LinearLayout row = new LinearLayout(context);
      row.setOrientation(0);
      row.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
      ImageView iconView = new ImageView(context);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(-2, -2);
      // Margins are dp values scaled to pixels and truncated, so a density of 1.5 gives 6 px for 4
      // and 30 px for 20.
      iconParams.leftMargin = (int)(4.0F * this.density);
      iconParams.gravity = 16;
      iconParams.topMargin = iconParams.bottomMargin = (int)(4.0F * this.density);
      row.addView(iconView, iconParams);
      holder.icon = iconView;
      TextView titleView = new TextView(context);
      titleView.setTextSize(18.0F);
      titleView.setSingleLine(true);
      // Zero width with weight 1 lets the title take all the space the three icons leave over.
      LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      titleParams.leftMargin = (int)(4.0F * this.density);
      titleParams.topMargin = titleParams.bottomMargin = (int)(4.0F * this.density);
      titleParams.gravity = 16;
      row.addView(titleView, titleParams);
      holder.title = titleView;
      ImageView actionView = new ImageView(context);
      LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, -2);
      actionParams.gravity = 21;
      actionParams.rightMargin = (int)(20.0F * this.density);
      row.addView(actionView, actionParams);
      holder.actionIcon = actionView;
      ImageView statusView = new ImageView(context);
      statusView.setBackgroundResource(2130837843);
      LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-2, -2);
      statusParams.gravity = 21;
      statusParams.rightMargin = (int)(10.0F * this.density);
      row.addView(statusView, statusParams);
      holder.statusIcon = statusView;
      // The holder rides on the row's tag, so a recycled row can be rebound without searching its
      // children.
      row.setTag(holder);
      return row;
   }

   /**
    * Modes 0 to 2 read fixed color resources, and mode 3 asks ThemeManager. Any other mode leaves
    * textColor at 0.
    */
   private void resolveTextColor() {
      Context appContext = this.activityRef.get().getApplicationContext();
      Resources resources = appContext.getResources();
      switch(this.colorMode) {
      case 0:
         this.textColor = resources.getColor(2131230738);
         break;
      case 1:
         this.textColor = resources.getColor(2131230763);
         break;
      case 2:
         this.textColor = resources.getColor(2131230795);
         break;
      case 3:
         this.textColor = ThemeManager.getInstance(appContext).getColor("settings_item");
      }

   }

   @Override
   public int getCount() {
      int count;
      if(this.labels == null) {
         count = 0;
      } else {
         count = this.labels.length;
      }

      return count;
   }

   @Override
   public Object getItem(int position) {
      Object item;
      if(this.labels == null) {
         item = null;
      } else {
         item = this.labels[position];
      }

      return item;
   }

   @Override
   public long getItemId(int position) {
      return (long)position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      if(convertView == null) {
         convertView = this.createRow();
      }

      SocialAccountListAdapter.ViewHolder holder = (SocialAccountListAdapter.ViewHolder)convertView.getTag();
      // The icons array needs an entry for every label position, because it is indexed with the
      // same position.
      holder.icon.setBackgroundResource(this.icons[position]);
      TextView titleView = holder.title;
      titleView.setTextColor(this.textColor);
      titleView.setText(this.labels[position]);
      SocialAccountPage page = (SocialAccountPage)this.activityRef.get();
      ImageView actionView = holder.actionIcon;
      ImageView statusView = holder.statusIcon;
      boolean bound = false;
      // Only positions 0 and 1 carry login state, so any other row shows the unbound action icon.
      // The view ids set here let the page's click handler tell which account and which icon was
      // tapped.
      switch(position) {
      case 0:
         bound = page.isSinaLoggedIn();
         actionView.setId(153);
         statusView.setId(155);
         break;
      case 1:
         bound = page.isTencentLoggedIn();
         actionView.setId(154);
         statusView.setId(156);
      }

      actionView.setOnClickListener(page);
      statusView.setOnClickListener(page);
      if(bound) {
         actionView.setBackgroundResource(2130837842);
      } else {
         actionView.setBackgroundResource(2130837844);
      }

      return convertView;
   }

   public final class ViewHolder {
      public ImageView actionIcon;
      public ImageView icon;
      public ImageView statusIcon;
      public TextView title;
   }
}
