/*
 * Lazily created singleton around FirewallPreferences. The first getInstance call initializes the
 * preferences and Bootstrap with that call's context, and the getters and setters then forward to
 * those preferences.
 */
package unnamed;

import android.content.Context;

public class SettingsManager {
	private static SettingsManager instance;
	private FirewallPreferences settings;

	private SettingsManager(Context paramContext)
	{
		settings = new FirewallPreferences();
		settings.init(paramContext);
	    Bootstrap.initialize(paramContext.getApplicationContext(), this.settings);
	}

	public static SettingsManager getInstance(Context paramContext){
		// Later calls return the first instance and ignore their context argument.
		if (instance == null)
			instance = new SettingsManager(paramContext);
		return instance;
	}

	public ThemeStyle.DisplayStyle getMode(){
		return settings != null ? settings.getStyle() : null;
	}

	public void setMode(ThemeStyle.DisplayStyle paramDisplayStyle){
		if (settings != null)
			settings.setActiveRule(paramDisplayStyle);
	}

	public void setEnabled(boolean paramBoolean){
	 	if (settings != null)
	 		settings.setFirewallEnabled(paramBoolean);
	}
}
