/*
 * Static helpers that pick list colors from the current style number. Styles 0 to 2 read fixed
 * color resources, and style 3 reads named colors from the installed theme package. When style 3
 * is requested but its theme package is not installed, both helpers rewrite the saved "style"
 * preference to "2".
 */
package com.evteria.walisms.ui.common;

import android.content.Context;
import android.content.res.Resources;

import unnamed.AppUtils;
import unnamed.ColorPalette;
import unnamed.ThemeManager;

import com.evteria.walisms.ui.PreferenceStore;

public class ListColors {
   private ListColors() {
      super();
   }

   /**
    * With text colors enabled, rows cycle through the palette by index: with a 5-color palette,
    * index 7 uses color 2. Otherwise the color comes from the style, and unknown styles give 0.
    */
   public static int getBackgroundColor(ListDisplaySettings settings, int index, int style) {
      int color = 0;
      if(settings.isUseTextColor()) {
         color = ColorPalette.getColor(index % ColorPalette.getColorCount());
      } else {
         Context context = settings.getAppContext();
         Resources resources = context.getResources();
         switch(style) {
         case 0:
            color = resources.getColor(2131230723);
            break;
         case 1:
            color = resources.getColor(2131230750);
            break;
         case 2:
            color = resources.getColor(2131230780);
            break;
         case 3:
            PreferenceStore store = PreferenceStore.getInstance(context);
            String themePackage = store.getString("theme_package_name");
            if(AppUtils.isPackageInstalled(context, themePackage)) {
               ThemeManager theme = ThemeManager.getInstance(context);
               theme.loadThemePackage(themePackage);
               color = theme.getColor("sms_list_default");
               break;
            }

            // the theme package is missing: reset to the default style
            store.putString("style", "2");
            store.save();
            // This path does not fall through, so the color for this call stays 0 even though the
            // preference now names style 2.
            break;
         default:
            break;
         }
      }

      return color;
   }

   /**
    * Unlike getBackgroundColor, style 3 without its package falls through to case 2 after the
    * preference reset, so the caller still gets the default name color. Unknown styles give 0.
    */
   public static int getNameColor(ListDisplaySettings settings, int style) {
      int color = 0;
      Context context = settings.getAppContext();
      Resources resources = context.getResources();
      switch(style) {
      case 0:
         color = resources.getColor(2131230724);
         break;
      case 1:
         color = resources.getColor(2131230751);
         break;
      case 3:
         PreferenceStore store = PreferenceStore.getInstance(context);
         String themePackage = store.getString("theme_package_name");
         if(AppUtils.isPackageInstalled(context, themePackage)) {
            ThemeManager theme = ThemeManager.getInstance(context);
            theme.loadThemePackage(themePackage);
            color = theme.getColor("sms_list_name");
            break;
         }

         // the theme package is missing: reset to the default style and use it
         store.putString("style", "2");
         store.save();
      case 2:
         color = resources.getColor(2131230781);
         break;
      default:
         break;
      }

      return color;
   }
}
