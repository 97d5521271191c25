/*
 * Process-wide singleton that builds, once, a case-insensitive regex matching any name listed by
 * the GIF cache, and returns cached bytes by key. Each getInstance call replaces the stored
 * context with the caller's.
 */
package unnamed;

import android.content.Context;

import com.evteria.walisms.ui.PreferenceStore;

import java.util.regex.Pattern;

public class PatternHolder {
	private static PatternHolder instance = null;
	private Pattern pattern;
	private Context context;

	private PatternHolder() {}
	public static PatternHolder getInstance(Context context) {
		if (instance == null) {
			instance = new PatternHolder();
		}
		instance.context = context;
		return instance;
	}

	public Pattern getPattern() {
		if (pattern == null) {
			String[] names = GifCache.getInstance(context).getNames();
			// With no names, it turns off the show_gif preference and returns null without caching
			// anything, so the next call tries again.
			if (names == null) {
				PreferenceStore ps = PreferenceStore.getInstance(context);
				ps.putString("show_gif", "false");
				ps.save();
				return null;
			}
			StringBuffer sb = new StringBuffer();
			for (String name : names) {
				if (sb.length() > 0) {
					sb.append('|');
				}
				sb.append(name);
			}

			pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
		}
		return pattern;
	}

	public byte[] getEncoded(String key) {
		return GifCache.getInstance(context).getBytes(key);
	}

}
