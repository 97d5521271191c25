/*
 * Looks up a drawable by name in the given context's own package. It returns 0 when the drawable
 * is absent or the lookup throws, and callers treat 0 as missing.
 */
package com.evteria.walisms.ui;

import android.content.Context;

public class ResourceHelper {
   private ResourceHelper() {
   }

   public static int getDrawableId(Context context, String name) {
      int id = 0;

      try {
         int found = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
         id = found;
      } catch (Exception e) {
         ;
      }

      return id;
   }
}
