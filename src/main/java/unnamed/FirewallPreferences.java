/*
 * Stores firewall policy settings in the app's default SharedPreferences and exposes them through
 * the ThemeStyle contract. init must run first, because every read and write resolves keys or
 * opens preferences through the stored context. Boolean flags are keyed by string resource ids.
 * The active style is one-hot: setActiveRule clears every style's flag and then sets one, and
 * getStyle returns the first set flag in values2 order.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import cn.com.evteria.walisms.R;

import java.io.File;

public class FirewallPreferences extends ThemeStyle {

	private final String keywordKey = "pre_firewall_user_keyword";
	private final String systemRulesPathKey = "pre_rules_system_file_path";

	/**
	 * Fallback returned by the policy flag getters when nothing is stored. It is not reassigned in
	 * this class, so those flags read false until written.
	 */
	private boolean defaultValue = false;

	@Override
    public void init(Context context) {
		appContext = context;
	}

	protected boolean loadBoolean(int keyResourceId, boolean defaultValue) {
		String key = appContext.getString(keyResourceId);
		return readBoolean(key, defaultValue);
	}

	protected boolean readBoolean(String key, boolean defaultValue) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		return prefs.getBoolean(key, defaultValue);
	}

	protected void saveBoolean(int keyResourceId, boolean value) {
		String key = appContext.getString(keyResourceId);
		writeBoolean(key, value);
	}

	protected void writeBoolean(String key, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously and blocks until the value is persisted.
		editor.commit();
	}

	public void setFirewallEnabled(boolean enabled) {
		saveBoolean(R.string.pre_firewall_enabled_key, enabled);
	}

	@Override
    public boolean isActive() {
		// Defaults to true, so the firewall counts as enabled until it is explicitly turned off.
		return loadBoolean(R.string.pre_firewall_enabled_key, true);
	}

	public void setActiveRule(DisplayStyle displayStyle) {
		// Clearing every flag first keeps at most one style marked. For example, switching from
		// style A to style B leaves only B true.
		for (DisplayStyle style : DisplayStyle.values2()) {
			saveBoolean(style.descResId, false);
		}
		saveBoolean(displayStyle.descResId, true);
	}

	@Override
    public DisplayStyle getStyle() {
		for (DisplayStyle style : DisplayStyle.values2()) {
			if (loadBoolean(style.descResId, false)) {
				return style;
			}
		}
		// Reached when no style flag is stored as true, such as before any rule was chosen.
		return defaultStyle;
	}

	@Override
    public String getName() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		String prefValue = prefs.getString(keywordKey, null);
		// An empty stored keyword is treated the same as no keyword.
		return (prefValue == null || prefValue.length() == 0) ? null
				: prefValue;
	}

	@Override
    public String getLabel(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		// With no stored path, this defaults to firewall_sys_rules.db in the given context's files
		// directory. The preferences themselves come from appContext.
		String prefValue = prefs.getString(systemRulesPathKey, new File(
				context.getFilesDir().getAbsolutePath(),
				"firewall_sys_rules.db").getPath());
		return prefValue;
	}

	@Override
    public String getTitle(Context context) {
		return context.getString(R.string.pre_firewall_policy_title);
	}

	@Override
    public String getSubtitle(Context context) {
		return context.getString(R.string.pre_firewall_policy_desc);
	}

	@Override
    public String getHint(Context context) {
		return context.getString(R.string.pre_firewall_policy_hint);
	}

	@Override
    public String getFooter(Context context) {
		return context.getString(R.string.pre_firewall_policy_footer);
	}

	@Override
    public boolean isDefault() {
		return loadBoolean(R.string.pre_firewall_policy_default_key,
				defaultValue);
	}

	@Override
    public boolean isEnabledFlag() {
		return loadBoolean(R.string.pre_firewall_report_enabled_key,
				defaultValue);
	}

	@Override
    public boolean isVisible() {
		return loadBoolean(R.string.pre_firewall_policy_visible_key,
				defaultValue);
	}

	@Override
    public boolean isLocked() {
		return loadBoolean(R.string.pre_firewall_policy_locked_key,
				defaultValue);
	}
}
