package cn.com.evteria.area;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese-to-pinyin conversion for contact names (sections, abbreviations, search), done with
 * pinyin4j.
 */
public class MightyContactNative {
    private static boolean loaded;

    /** Prepares the converter: pinyin4j reads its character table on first use. */
    public static synchronized void load() {
        if (!loaded) {
            PinyinHelper.toHanyuPinyinStringArray('\u4e2d');
            loaded = true;
        }
    }

    /**
     * Converts the Chinese characters of a text to pinyin, one syllable per character.
     *
     * @param text      the text
     * @param withTone  1 adds the tone number to each syllable
     * @param upperCase 1 gives upper-case syllables, 0 capitalised ones
     * @param separate  1 puts a space between syllables and words
     * @param keepOther 1 keeps the characters that have no pinyin, 0 drops them
     */
    public static String hz2py(String text, int withTone, int upperCase, int separate, int keepOther) {
        if (text == null) {
            return null;
        }
        load();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(withTone == 1 ? HanyuPinyinToneType.WITH_TONE_NUMBER : HanyuPinyinToneType.WITHOUT_TONE);
        format.setCaseType(upperCase == 1 ? HanyuPinyinCaseType.UPPERCASE : HanyuPinyinCaseType.LOWERCASE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        StringBuilder sb = new StringBuilder(text.length() * 4);
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] syllables = null;
            try {
                syllables = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                syllables = null;
            }
            if (syllables != null && syllables.length > 0) {
                String syllable = syllables[0];
                if (upperCase != 1 && syllable.length() > 0) {
                    syllable = Character.toUpperCase(syllable.charAt(0)) + syllable.substring(1);
                }
                if (separate == 1 && sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                sb.append(syllable);
                inWord = false;
            } else if (keepOther == 1) {
                if (c == ' ') {
                    if (separate == 1 && sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                        sb.append(' ');
                    }
                    inWord = false;
                    continue;
                }
                if (!inWord && separate == 1 && sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                sb.append(c);
                inWord = true;
            }
        }
        return sb.toString().trim();
    }
}
