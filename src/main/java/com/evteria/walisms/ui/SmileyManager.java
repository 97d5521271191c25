/*
 * Replaces the default smiley text codes in a message with inline images from the app's own
 * drawables. The single instance reads the code list and the drawable name list through
 * ResourceConfig and resolves the names to ids. It then maps each code to its id and compiles one
 * alternation regex over all the codes, and applySmileys spans every match. getText and
 * getResourceId give callers positional access, returning an empty string or 0 outside the valid
 * range.
 */
package com.evteria.walisms.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ResourceConfig;

public class SmileyManager {
   private static SmileyManager instance = null;
   private final Context context;
   private final String[] texts;
   private final Pattern pattern;
   private final HashMap<String, Integer> idMap;
   private int count;
   /**
    * Ids in the order of the exp name array, shared across instances and filled only once.
    */
   private static int[] resourceIds = null;
   private ResourceConfig resourceConfig;

   private SmileyManager(Context context) {
      // Keeps the application context, so the singleton holds no activity reference.
      this.context = context.getApplicationContext();
      Context appContext = this.context.getApplicationContext();
      this.resourceConfig = ResourceConfig.getInstance(appContext);
      String[] smileyTexts = this.resourceConfig.getStringArray("default_smiley_texts");
      this.texts = smileyTexts;
      int length = this.texts.length;
      this.count = length;
      // The ids must be loaded before buildIdMap, which checks their count against the number of
      // codes.
      this.loadResourceIds();
      HashMap<String, Integer> map = this.buildIdMap();
      this.idMap = map;
      Pattern smileyPattern = this.buildPattern();
      this.pattern = smileyPattern;
   }

   public static SmileyManager getInstance(Context context) {
      if(instance == null) {
         instance = new SmileyManager(context);
      }

      return instance;
   }

   private void loadResourceIds() {
      if(resourceIds == null) {
         String[] names = this.resourceConfig.getStringArray("exp");
         int length = names.length;
         resourceIds = new int[length];

         for(int index = 0; index < length; ++index) {
            // Filling stops at the first name with no drawable, and that slot and the rest stay 0.
            int id = ResourceHelper.getDrawableId(this.context, names[index]);
            if(id == 0) {
               return;
            }

            resourceIds[index] = id;
         }
      }

   }

   private HashMap<String, Integer> buildIdMap() {
      // Throws unless there is exactly one id per code, for example 40 codes matched by 40 names.
      if(resourceIds.length != this.count) {
         throw new IllegalStateException("Smiley resource ID/text mismatch");
      } else {
         HashMap<String, Integer> map = new HashMap<>(this.texts.length);

         for(int index = 0; index < this.count; ++index) {
            // A code listed twice keeps the id of its last occurrence.
            map.put(this.texts[index], Integer.valueOf(resourceIds[index]));
         }

         return map;
      }
   }

   private Pattern buildPattern() {
      StringBuilder builder = new StringBuilder(this.texts.length * 3);
      builder.append('(');
      String[] items = this.texts;
      int length = items.length;

      for(int index = 0; index < length; ++index) {
         String text = items[index];
         builder.append(Pattern.quote(text));
         builder.append('|');
      }

      // Swaps the trailing '|' for ')', so {":-)", ";)"} becomes (\Q:-)\E|\Q;)\E).
      builder.replace(builder.length() - 1, builder.length(), ")");
      return Pattern.compile(builder.toString());
   }

   public CharSequence getText(int index) {
      CharSequence text;
      if(index < this.count && index >= 0) {
         text = this.texts[index];
      } else {
         text = "";
      }

      return text;
   }

   public CharSequence applySmileys(CharSequence text) {
      SpannableStringBuilder builder = new SpannableStringBuilder(text);
      Matcher matcher = this.pattern.matcher(text);

      while(matcher.find()) {
         // The lookup finds an entry because the pattern and the map are built from the same
         // codes.
         int id = this.idMap.get(matcher.group()).intValue();
         builder.setSpan(new ImageSpan(this.context, id), matcher.start(), matcher.end(), 33);
      }

      return builder;
   }

   public int getResourceId(int index) {
      int id;
      // Bounded by the id array length rather than the code count. The two are equal once
      // construction has succeeded.
      if(index < resourceIds.length && index >= 0) {
         id = resourceIds[index];
      } else {
         id = 0;
      }

      return id;
   }
}
