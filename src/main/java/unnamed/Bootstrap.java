/*
 * Initializes the preference manager singleton with the app context, then stores the theme style
 * globally.
 */
package unnamed;

import android.content.Context;

public class Bootstrap {
	public static void initialize(Context appContext,ThemeStyle themeStyle) {
		PrefsManager prefsManager = PrefsManager.getInstance();		
		prefsManager.init(appContext);
		GlobalHolder.setInstance(themeStyle);
	}
}
