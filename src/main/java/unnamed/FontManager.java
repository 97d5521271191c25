/*
 * Decides once per process whether a custom typeface can be used, and loads it from a separate
 * font plugin package. The constructor skips everything when support_custom_font is already saved.
 * It disables custom fonts on some flagged devices, and otherwise tests a bundled font before
 * calling loadCustomFont. Failures save support_custom_font, so later runs skip the test.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.evteria.walisms.ui.PreferenceStore;

public final class FontManager {
    private static FontManager instance;
    private Typeface typeface = null;
    private boolean customFontEnabled = true;
    private final Context context;

    private FontManager(final Context context) {
        this.context = context;
        PreferenceStore store = PreferenceStore.getInstance(this.context);
        String support_custom_font = store.getString("support_custom_font");
        if (support_custom_font != null) {
            customFontEnabled = false;
        } else {
            boolean disabled = false;

            // Only flagged devices are checked, and among them only non-generic vendors are
            // disabled.
            if (DeviceIdLists.isFlagged()) {
                disabled = !DeviceInfo.isGenericVendor();
            }
            if (disabled) {
                customFontEnabled = false;
                store.putString("support_custom_font", "1020");
            } else {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/font_test.ttf");
                    if (typeface != null) {
                        // a font with zero line height is treated as unusable
                        Paint paint = new Paint(1);
                        paint.setTypeface(typeface);
                        Paint.FontMetrics metrics = paint.getFontMetrics();
                        // A font whose descent minus ascent rounds up to 0 has no line height and
                        // is rejected.
                        if ((int) Math.ceil(metrics.descent - metrics.ascent) == 0) {
                            typeface = null;
                        }
                    }

                    if (typeface != null) {
                        // The test font is discarded; the typeface actually used comes from
                        // loadCustomFont.
                        typeface = null;
                        customFontEnabled = true;
                        loadCustomFont();
                    } else {
                        customFontEnabled = false;
                    }
                } catch (Exception e) {
                    store.putString("support_custom_font", "1020");
                    typeface = null;
                    customFontEnabled = false;
                }
            }
        }
    }

    public static FontManager getInstance(final Context context) {
        if (instance == null) {
            instance = new FontManager(context);
        }

        return instance;
    }

    public boolean isCustomFontEnabled() {
        return customFontEnabled;
    }

    /**
     * Returns 0 when a typeface was loaded and -2 when the plugin package cannot be opened. It
     * returns -1 when the plugin font is rejected; a rejection for zero line height also disables
     * custom fonts and saves support_custom_font.
     */
    public int loadCustomFont() {
        PreferenceStore store = PreferenceStore.getInstance(this.context);
        Context pluginContext = null;

        int ret = -1;
        try {
            pluginContext = this.context.createPackageContext("cn.com.evteria.walisms.plugin.font", Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            typeface = null;
            // A failed plugin lookup clears a stored font=true setting, which is written back as
            // the string "false".
            if (store.getBoolean("font", false)) {
                store.putString("font", "false");
            }
            pluginContext = null;
        }

        if (pluginContext != null) {
            typeface = Typeface.createFromAsset(pluginContext.getAssets(), "fonts/font.ttf");
            if (typeface != null) {
                final Paint paint = new Paint(1);
                paint.setTypeface(typeface);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                if ((int) Math.ceil(metrics.descent - metrics.ascent) == 0) {
                    typeface = null;
                    customFontEnabled = false;
                    store.putString("support_custom_font", "1020");
                }
            }

        } else {
            ret = -2;
        }

        return typeface != null ? 0 : ret;
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public void resetTypeface() {
        typeface = null;
    }
}
