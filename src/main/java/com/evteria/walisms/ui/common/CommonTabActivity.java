/*
 * Base tab activity that colors the tab indicators according to the saved "style" preference.
 * onCreate loads the selected and unselected text colors and backgrounds for that style, then
 * registers the activity as the tab change listener. Each change event paints the tab in lastTab
 * as unselected and the tab now shown as selected, then records it as lastTab. currentTab and
 * lastTab are shared with subclasses, and resetTabs relies on lastTab to restyle the old tab when
 * jumping back to the first one. The two tab names are read once into static fields, so later
 * instances reuse them.
 */
package com.evteria.walisms.ui.common;

import android.app.TabActivity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.ThemeManager;

public class CommonTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
   private static String firstTabName;
   private static String secondTabName;
   protected Drawable selectedTabBackground;
   protected int selectedTextColor;
   private int style;
   protected int currentTab;
   protected int lastTab;
   protected TabHost tabHost;
   protected Drawable unselectedTabBackground;
   protected int unselectedTextColor;

   /**
    * Style 2 is used when no preference is saved. Style 3 loads colors and drawables by name from
    * the theme package named in preferences. Any other value leaves the fields at 0 and null.
    */
   private void applyStyle() {
      this.style = PreferenceStore.getInstance(this).getInt("style", 2);
      Resources resources = this.getResources();
      switch(this.style) {
      case 0:
         this.selectedTextColor = resources.getColor(2131230741);
         this.unselectedTextColor = resources.getColor(2131230737);
         this.selectedTabBackground = resources.getDrawable(2130837648);
         this.unselectedTabBackground = resources.getDrawable(2130837645);
         break;
      case 1:
         this.selectedTextColor = resources.getColor(2131230768);
         this.unselectedTextColor = resources.getColor(2131230762);
         this.selectedTabBackground = resources.getDrawable(2130837649);
         this.unselectedTabBackground = resources.getDrawable(2130837646);
         break;
      case 2:
         this.selectedTextColor = resources.getColor(2131230798);
         this.unselectedTextColor = resources.getColor(2131230794);
         this.selectedTabBackground = resources.getDrawable(2130837647);
         this.unselectedTabBackground = resources.getDrawable(2130837644);
         break;
      case 3:
         String themePackage = PreferenceStore.getInstance(this).getString("theme_package_name");
         ThemeManager theme = ThemeManager.getInstance(this);
         theme.loadThemePackage(themePackage);
         this.selectedTextColor = theme.getColor("contact_tab_highlight");
         this.unselectedTextColor = theme.getColor("title");
         this.selectedTabBackground = theme.getDrawable("contact_tab_selected");
         this.unselectedTabBackground = theme.getDrawable("contact_tab_none");
         break;
      default:
         break;
      }

   }

   /**
    * lastTab is set to the tab shown before the switch, so the change event for tab 0 restyles
    * both that tab and tab 0.
    */
   protected void resetTabs() {
      this.currentTab = 0;
      this.lastTab = this.tabHost.getCurrentTab();
      this.tabHost.setCurrentTab(0);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(2130903043);
      // -1 marks that no tab has been styled yet, so the first change event never matches a real
      // tab index and always styles the shown tab.
      this.lastTab = -1;
      // Colors and drawables are loaded before the listener is attached, so every change event
      // finds them set.
      this.applyStyle();
      this.tabHost = this.getTabHost();
      this.tabHost.setOnTabChangedListener(this);
      if(firstTabName == null) {
         firstTabName = this.getString(2131361987);
      }

      if(secondTabName == null) {
         secondTabName = this.getString(2131361988);
      }

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      this.selectedTabBackground = null;
      this.unselectedTabBackground = null;
   }

   @Override
   public void onTabChanged(String tabId) {
      View currentTabView = this.tabHost.getCurrentTabView();
      this.currentTab = this.tabHost.getCurrentTab();
      // Events for the tab already styled are skipped. For example, switching from tab 1 to tab 0
      // paints tab 1 unselected and tab 0 selected, then sets lastTab to 0.
      if(this.lastTab != this.currentTab) {
         View previousTabView = this.tabHost.getTabWidget().getChildTabViewAt(this.lastTab);
         if(previousTabView != null) {
            // This cast and the one below require each tab indicator view to be a TextView.
            previousTabView.setBackgroundDrawable(this.unselectedTabBackground);
            ((TextView)previousTabView).setTextColor(this.unselectedTextColor);
         }

         if(currentTabView != null) {
            currentTabView.setBackgroundDrawable(this.selectedTabBackground);
            ((TextView)currentTabView).setTextColor(this.selectedTextColor);
         }

         this.lastTab = this.currentTab;
      }

   }
}
