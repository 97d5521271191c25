/*
 * Turns emoji text codes in a message into inline images whose code lists and drawables live in a
 * separate plugin package. getInstance resolves that package's context on the first call and, on
 * later calls, rechecks that the plugin is still installed. The constructor loads the standard and
 * iPhone code arrays and the drawable ids, then builds one alternation regex per array and a map
 * from every code to its drawable. applySmileys runs both regexes over the text and covers each
 * match with an ImageSpan built from the plugin context.
 */
package com.evteria.walisms.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiManager {
   private static EmojiManager instance = null;
   /**
    * Context of the plugin package, through which every resource lookup and ImageSpan goes. It is
    * static and is reset to null when the plugin is found missing.
    */
   private static Context appContext = null;
   private final String[] emojiTexts;
   private final String[] emojiTextsIphone;
   private final HashMap<String, Integer> emojiIdMap;
   private final Pattern emojiPattern;
   private int emojiCount;
   private Pattern emojiPatternIphone;
   private Resources resources;
   /**
    * Drawable ids in the order of the emoji_names array, shared by all instances and loaded only
    * once.
    */
   private static int[] emojiIds = null;

   private EmojiManager(Context context) {
      // Reads resources from the plugin context, not from the context argument, so getInstance
      // must have set appContext before this runs.
      this.resources = appContext.getResources();
      this.emojiTexts = this.loadStringArray("emoji_texts");
      this.emojiTextsIphone = this.loadStringArray("emoji_texts_iphone5");
      // The number of standard codes is the length against which the id array is checked and the
      // iPhone array is indexed.
      this.emojiCount = this.emojiTexts.length;
      this.loadEmojiIds();
      this.emojiPattern = buildPattern(this.emojiTexts);
      if(this.emojiTextsIphone != null) {
         this.emojiPatternIphone = buildPattern(this.emojiTextsIphone);
      }

      this.emojiIdMap = this.buildIdMap();
   }

   public static EmojiManager getInstance(Context context) {
      EmojiManager result;
      // The emoji images come from a separate plugin package.
      if(appContext == null) {
         try {
            // The first call only resolves the plugin context. A failure returns null and leaves
            // appContext unset, so the next call tries again.
            appContext = context.createPackageContext("cn.com.evteria.walisms.plugin.emoji", 0);
         } catch (Exception e) {
            result = null;
            return result;
         }
      } else {
         try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo("cn.com.evteria.walisms.plugin.emoji", 2);
         } catch (Exception e) {
            // The plugin is no longer installed.
            appContext = null;
            result = null;
            return result;
         }
      }

      // The instance is built once and kept even when a later plugin check returns null.
      if(instance == null) {
         instance = new EmojiManager(context);
      }

      result = instance;
      return result;
   }

   /**
    * Builds one capturing group of quoted alternatives, so {":)", ":("} gives (\Q:)\E|\Q:(\E) once
    * the trailing '|' is replaced by ')'. Alternatives are tried in array order, so at a given
    * position an earlier code wins over a later one that shares its prefix.
    */
   private static Pattern buildPattern(String[] texts) {
      StringBuilder builder = new StringBuilder(texts.length * 3);
      builder.append('(');
      String[] items = texts;
      int length = texts.length;

      for(int index = 0; index < length; ++index) {
         String text = items[index];
         builder.append(Pattern.quote(text));
         builder.append('|');
      }

      builder.replace(builder.length() - 1, builder.length(), ")");
      return Pattern.compile(builder.toString());
   }

   private void loadEmojiIds() {
      // Filled once per process. Filling stops at the first name with no drawable, which leaves
      // that slot and all later ones at 0.
      if(emojiIds == null) {
         String[] names = this.loadStringArray("emoji_names");
         int length = names.length;
         emojiIds = new int[length];

         for(int index = 0; index < length; ++index) {
            int id = ResourceHelper.getDrawableId(appContext, names[index]);
            if(id == 0) {
               return;
            }

            emojiIds[index] = id;
         }
      }

   }

   /**
    * Returns null when the array is missing from the plugin, because getIdentifier then yields 0
    * and getStringArray throws.
    */
   private String[] loadStringArray(String name) {
      String[] values = null;

      try {
         int identifier = this.resources.getIdentifier(name, "array", appContext.getPackageName());
         values = this.resources.getStringArray(identifier);
      } catch (Exception e) {
         ;
      }

      return values;
   }

   private HashMap<String, Integer> buildIdMap() {
      // Requires one drawable id per standard code. The iPhone array is read at the same indexes,
      // so it must hold at least as many entries.
      if(emojiIds.length != this.emojiCount) {
         throw new IllegalStateException("Smiley resource ID/text mismatch");
      } else {
         HashMap<String, Integer> map = new HashMap<>(this.emojiTexts.length * 2);

         for(int index = 0; index < this.emojiCount; ++index) {
            // A code that appears twice keeps the id from its last occurrence.
            map.put(this.emojiTexts[index], Integer.valueOf(emojiIds[index]));
            if(this.emojiTextsIphone != null) {
               map.put(this.emojiTextsIphone[index], Integer.valueOf(emojiIds[index]));
            }
         }

         return map;
      }
   }

   public CharSequence applySmileys(CharSequence text) {
      SpannableStringBuilder builder = new SpannableStringBuilder(text);
      Matcher matcher = this.emojiPattern.matcher(text);

      while(matcher.find()) {
         // The lookup finds an entry because the pattern and the map's keys come from the same
         // codes.
         int id = this.emojiIdMap.get(matcher.group()).intValue();
         Context context = appContext;
         builder.setSpan(new ImageSpan(context, id), matcher.start(), matcher.end(), 33);
      }

      // This second pass matches against the original text, not the spanned result, so spans from
      // both passes sit side by side in the builder.
      if(this.emojiPatternIphone != null) {
         Matcher iphoneMatcher = this.emojiPatternIphone.matcher(text);

         while(iphoneMatcher.find()) {
            int id = this.emojiIdMap.get(iphoneMatcher.group()).intValue();
            Context context = appContext;
            builder.setSpan(new ImageSpan(context, id), iphoneMatcher.start(), iphoneMatcher.end(), 33);
         }
      }

      return builder;
   }
}
