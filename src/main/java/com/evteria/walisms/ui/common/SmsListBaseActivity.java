/*
 * Abstract base for SMS list screens. It builds the header, list and bottom bar in code, applies
 * the saved color style to them, and serves the display settings that list adapters read through
 * ListDisplaySettings. onCreate caches the preferences, and initViews must run before applyTheme,
 * because applyTheme styles headerLayout, titleView, listContainer and bottomBar without null
 * checks. Selection is the shared selectedIds list of row ids, which isSelected, clearSelection
 * and getSelectedIds all work on. The first visible list position is saved on pause and stop, and
 * a package-added receiver registered on request is unregistered in onDestroy.
 */
package com.evteria.walisms.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.BottomBar;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.DrawableCache;
import unnamed.ThemeManager;

public abstract class SmsListBaseActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ListDisplaySettings {
   /**
    * Set by applyTheme for each style; it becomes the cancel text color and is passed to
    * updateOkButton.
    */
   protected int accentColor;
   /**
    * Starts as this activity; applyTheme reads the theme package preference and ThemeManager
    * through it for style 3.
    */
   public Context themeContext;
   private BroadcastReceiver packageReceiver;
   protected boolean useFont;
   protected boolean useTextColor;
   protected boolean iphoneEmoji;

   protected LinearLayout rootLayout;
   public ListView listView;
   protected ImageButton headerButton;
   protected LinearLayout headerLayout;
   protected BottomBar bottomBar;

   protected QLinearLayoutExpand listContainer;
   protected TextView titleView;
   protected boolean contactPhoto;
   protected boolean groupSms;
   protected boolean showArea;
   protected int fontSize;

   public int selectionCount;
   protected Drawable emptyDrawable;
   protected Drawable checkedDrawable;
   protected Drawable uncheckDrawable;
   public PreferenceStore prefs;
   /**
    * Ids of checked rows; getSelectedIds hands out this same list, so callers change the live
    * selection.
    */
   protected ArrayList<Long> selectedIds = new ArrayList<>(16);

   /**
    * Stays -1 until the first pause or stop records the first visible list position.
    */
   protected int savedPosition = -1;
   protected ImageView bottomImage;
   protected boolean ready = false;

   @Override
   public String getNameFromCursor(Cursor cursor) {
      // The name comes from column 1 of the cursor; a null or closed cursor gives null.
      return cursor != null && !cursor.isClosed()?cursor.getString(1):null;
   }

   public void updateBottomBar(int count) {
      // Passes the count, the fixed color that applyTheme also uses for the OK text, and the
      // current style's accentColor.
      this.bottomBar.updateOkButton(count, -7829368, this.accentColor);
   }

   /**
    * Builds the screen top to bottom: a vertical root filling the parent, a header row, a
    * container that takes the remaining height through weight 1 and holds the list, an optional
    * image, and the bottom bar. Sizes use -1 for match_parent and -2 for wrap_content.
    */
   protected void initViews(boolean showBottomImage) {
      this.rootLayout = new LinearLayout(this);
      this.rootLayout.setOrientation(1);
      LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(-1, -1);
      this.rootLayout.setLayoutParams(rootParams);
      this.headerLayout = new LinearLayout(this);
      this.headerLayout.setGravity(17);
      this.headerLayout.setOrientation(0);
      LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
      this.rootLayout.addView(this.headerLayout, headerParams);
      this.titleView = new TextView(this);
      this.titleView.setSingleLine(true);
      this.titleView.setGravity(16);
      this.titleView.setTextSize(24.0F);
      // Width 0 with weight 1 lets the title take the space left over by the header button, which
      // is added after it.
      LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      // Margins are written in dp and scaled by density; at density 1.5 the 10 dp margin becomes
      // 15 pixels.
      titleParams.leftMargin = (int)(10.0F * this.density);
      this.headerLayout.addView(this.titleView, titleParams);
      // The header button and list view are made by overridable methods that add to headerLayout
      // and listContainer, so both layouts must exist first.
      this.initHeaderButton();
      this.listContainer = new QLinearLayoutExpand(this);
      this.listContainer.setOrientation(1);
      LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
      this.rootLayout.addView(this.listContainer, containerParams);
      this.initListView();
      if(showBottomImage) {
         this.bottomImage = new ImageView(this);
         this.bottomImage.setBackgroundResource(2130837655);
         LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(-2, -2);
         // Gravity 81 is bottom with horizontal centering, which places the image at the foot of
         // the container.
         imageParams.gravity = 81;
         this.listContainer.addView(this.bottomImage, imageParams);
      }

      this.bottomBar = new BottomBar(this, this);
      // GONE keeps the bar out of the layout until it is made visible.
      this.bottomBar.setVisibility(View.GONE);
      this.bottomBar.setupButtons(134, 135, this.density, 2131361999);
      LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(-1, -2);
      this.rootLayout.addView(this.bottomBar, bottomParams);
   }

   @Override
   public boolean isSelected(long id) {
      // Boxes the id and scans the list, so each check takes time linear in the number of selected
      // ids.
      return this.selectedIds != null?this.selectedIds.contains(Long.valueOf(id)):false;
   }

   /**
    * applyTheme calls this with the raw style number before any view is styled.
    */
   protected abstract void onStyleApplied(int style);

   protected void initHeaderButton() {
      this.headerButton = new ImageButton(this);
      // Id 133 lets the shared click listener tell this button apart.
      this.headerButton.setId(133);
      this.headerButton.setOnClickListener(this);
      this.headerButton.setOnTouchListener(new ButtonTouchListener());
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
      params.setMargins((int)(5.0F * this.density), (int)(5.0F * this.density), (int)(12.0F * this.density), (int)(5.0F * this.density));
      params.gravity = 16;
      this.headerLayout.addView(this.headerButton, params);
   }

   protected void initListView() {
      this.listView = new ListView(this);
      // A cache color hint of 0 keeps the list from filling with a solid color while scrolling, so
      // the container background stays visible.
      this.listView.setCacheColorHint(0);
      this.listView.setFocusable(true);
      this.listView.setOnCreateContextMenuListener(this);
      this.listView.setOnItemClickListener(this);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
      this.listContainer.addView(this.listView, params);
   }

   /**
    * applyTheme calls this last, after every view has its style.
    */
   protected abstract void onThemeApplied();

   /**
    * Reads the style preference, with 2 as the default, and calls onStyleApplied. It then sets
    * backgrounds, title color, check drawables, and the list divider and selector for that style,
    * and calls onThemeApplied last. Style 3 reads named resources from the theme package; if the
    * package is not installed, the preference is reset and the case falls through to style 2.
    * Unknown styles leave the views unchanged but still get the bottom bar text colors.
    */
   protected void applyTheme() {
      DrawableCache drawables = DrawableCache.getInstance();
      int style = this.prefs.getInt("style", 2);
      Resources resources = this.getResources();
      this.onStyleApplied(style);
      switch(style) {
      case 0:
         this.headerLayout.setBackgroundDrawable(drawables.getDrawable(this, 2130837599));
         this.titleView.setTextColor(resources.getColor(2131230737));
         this.listContainer.setBackgroundDrawable(drawables.getDrawable(this, 2130837565));
         this.listContainer.setBackgroundImage(drawables.getDrawable(this, 2130837568));
         this.bottomBar.setBackgroundDrawable(drawables.getDrawable(this, 2130837546));
         this.bottomBar.setOkBackgroundResource(2130837571);
         this.bottomBar.setCancelBackground(drawables.getDrawable(this, 2130837571));
         this.accentColor = resources.getColor(2131230746);
         this.checkedDrawable = drawables.getDrawable(this, 2130837635);
         this.uncheckDrawable = drawables.getDrawable(this, 2130837651);
         if(this.listView != null) {
            this.listView.setDivider(drawables.getDrawable(this, 2130837708));
            this.listView.setSelector(drawables.getDrawable(this, 2130837562));
         }
         break;
      case 1:
         this.headerLayout.setBackgroundDrawable(drawables.getDrawable(this, 2130837600));
         this.titleView.setTextColor(resources.getColor(2131230762));
         this.listContainer.setBackgroundDrawable(drawables.getDrawable(this, 2130837566));
         this.listContainer.setBackgroundImage(drawables.getDrawable(this, 2130837569));
         this.bottomBar.setBackgroundDrawable(drawables.getDrawable(this, 2130837547));
         this.bottomBar.setOkBackgroundResource(2130837572);
         this.bottomBar.setCancelBackground(drawables.getDrawable(this, 2130837572));
         this.accentColor = resources.getColor(2131230772);
         this.checkedDrawable = drawables.getDrawable(this, 2130837636);
         this.uncheckDrawable = drawables.getDrawable(this, 2130837652);
         if(this.listView != null) {
            this.listView.setDivider(drawables.getDrawable(this, 2130837709));
            this.listView.setSelector(drawables.getDrawable(this, 2130837563));
         }
         break;
      case 3:
         // The package name is read through themeContext, while the install check uses this
         // activity.
         String themePackage = PreferenceStore.getInstance(this.themeContext).getString("theme_package_name");
         if(AppUtils.isPackageInstalled(this, themePackage)) {
            ThemeManager theme = ThemeManager.getInstance(this.themeContext);
            theme.loadThemePackage(themePackage);
            this.headerLayout.setBackgroundDrawable(theme.getDrawable("bg_top"));
            this.titleView.setTextColor(theme.getColor("title"));
            this.listContainer.setBackgroundDrawable(theme.getDrawable("bg_main"));
            this.listContainer.setBackgroundImage(theme.getTailDrawable("bg_main_tail"));
            this.bottomBar.setBackgroundDrawable(theme.getDrawable("bg_bottom"));
            this.bottomBar.setOkBackground(theme.getDrawable("bg_ok_contact"));
            this.bottomBar.setCancelBackground(theme.getDrawable("bg_ok_contact"));
            this.accentColor = theme.getColor("bg_button_contact");
            this.checkedDrawable = theme.getDrawable("contact_checked");
            this.uncheckDrawable = theme.getDrawable("contact_uncheck");
            if(this.listView != null) {
               this.listView.setDivider(theme.getDrawable("list_divider"));
               this.listView.setSelector(theme.getDrawable("bg_listitem_selector"));
            }
            break;
         }

         // the theme package is missing: reset to the default style and use it
         PreferenceStore store = PreferenceStore.getInstance(this);
         store.putString("style", "2");
         store.save();
      case 2:
         this.headerLayout.setBackgroundDrawable(drawables.getDrawable(this, 2130837598));
         this.titleView.setTextColor(this.getResources().getColor(2131230794));
         this.listContainer.setBackgroundDrawable(drawables.getDrawable(this, 2130837564));
         // Style 2 has no tail image, so an image set by an earlier style is cleared.
         this.listContainer.setBackgroundImage((Drawable)null);
         this.bottomBar.setBackgroundDrawable(drawables.getDrawable(this, 2130837545));
         this.bottomBar.setOkBackgroundResource(2130837570);
         this.bottomBar.setCancelBackground(drawables.getDrawable(this, 2130837570));
         this.accentColor = resources.getColor(2131230803);
         this.checkedDrawable = drawables.getDrawable(this, 2130837634);
         this.uncheckDrawable = drawables.getDrawable(this, 2130837650);
         if(this.listView != null) {
            this.listView.setDivider(drawables.getDrawable(this, 2130837707));
            this.listView.setSelector(drawables.getDrawable(this, 2130837561));
         }
         break;
      default:
         break;
      }

      // These calls run for every style and come after accentColor is set above.
      this.bottomBar.setOkTextColor(-7829368);
      this.bottomBar.setCancelTextColor(this.accentColor);
      this.onThemeApplied();
   }

   public ArrayList<Long> getSelectedIds() {
      return this.selectedIds;
   }

   @Override
   public void clearSelection() {
      if(this.selectedIds != null) {
         this.selectedIds.clear();
      }
   }

   @Override
   public Drawable getUncheckDrawable() {
      return this.uncheckDrawable;
   }

   @Override
   public Drawable getCheckedDrawable() {
      return this.checkedDrawable;
   }

   @Override
   public int getFontSize() {
      return this.fontSize;
   }

   @Override
   public boolean isShowArea() {
      return this.showArea;
   }

   @Override
   public Context getAppContext() {
      // Returns the application context, which ListColors uses to read resources and preferences.
      return this.getApplicationContext();
   }

   @Override
   public boolean isGroupSms() {
      return this.groupSms;
   }

   @Override
   public boolean isContactPhoto() {
      return this.contactPhoto;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.prefs = PreferenceStore.getInstance(this);
      // Display settings are read once here and cached in fields that the ListDisplaySettings
      // getters return.
      this.fontSize = this.prefs.getInt("font_size", 16);
      this.showArea = this.prefs.getBoolean("show_area", true);
      this.groupSms = this.prefs.getBoolean("group_sms_diaplay", true);
      this.contactPhoto = this.prefs.getBoolean("contact_photo", false);
      this.useFont = this.prefs.getBoolean("font", false);
      this.useTextColor = this.prefs.getBoolean("text_color", false);
      this.iphoneEmoji = this.prefs.getBoolean("iphone_emoji", false);
      // themeContext is public and starts as this activity.
      this.themeContext = this;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Unregisters only if registerPackageReceiver ran, then nulls the field so a repeat call
      // does nothing.
      if(this.packageReceiver != null) {
         this.unregisterReceiver(this.packageReceiver);
         this.packageReceiver = null;
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      if(this.listView != null) {
         // Both onPause and onStop store this value, so the later call overwrites the earlier one.
         this.savedPosition = this.listView.getFirstVisiblePosition();
      }

   }

   @Override
   protected void onStop() {
      super.onStop();
      if(this.listView != null) {
         this.savedPosition = this.listView.getFirstVisiblePosition();
      }

   }

   @Override
   public boolean isUseFont() {
      return this.useFont;
   }

   @Override
   public boolean isUseTextColor() {
      return this.useTextColor;
   }

   @Override
   public boolean isIphoneEmoji() {
      return this.iphoneEmoji;
   }

   public void registerPackageReceiver() {
      // The null check keeps the receiver from being registered twice. Package-added broadcasts
      // carry a package: data URI, so the filter needs that scheme to match them.
      if(this.packageReceiver == null) {
         this.packageReceiver = new SmsPluginReceiver(this);
         IntentFilter filter = new IntentFilter();
         filter.addAction("android.intent.action.PACKAGE_ADDED");
         filter.addDataScheme("package");
         this.registerReceiver(this.packageReceiver, filter, null, null);
      }
   }
}
