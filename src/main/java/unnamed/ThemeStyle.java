/*
 * Base for display-style providers. The DisplayStyle enum pairs each style with label and
 * description string resources, and subclasses implement the abstract queries. Titles and
 * descriptions resolve through the static appContext, so that field must be assigned before
 * getTitle or getDescription is called.
 */
package unnamed;

import android.content.Context;
import cn.com.evteria.walisms.R;

public abstract class ThemeStyle {
    public enum DisplayStyle {
        /**
         * Declaration order fixes ordinal() and the order of values2().
         */
        Auto(
                R.string.style_auto_label,
                R.string.style_auto_desc),
        Black(
                R.string.style_black_label,
                R.string.style_black_desc),
        BlackStranger(
                R.string.style_black_stranger_label,
                R.string.style_black_stranger_desc),
        Custom(
                R.string.style_custom_label,
                R.string.style_custom_desc);

        public final int labelResId;
        public final int descResId;

        /**
         * Creates a new DisplayStyle value.
         *
         * @param labelResId label resource id
         * @param descResId  description resource id
         */
        DisplayStyle(final int labelResId, final int descResId) {
            this.labelResId = labelResId;
            this.descResId = descResId;
        }

        /**
         * Clone of #values().
         *
         * @return a non-null array of style values
         */
        @SuppressWarnings("CloneDoesntDeclareCloneNotSupportedException")
        public static DisplayStyle[] values2() {
            // Returns a fresh copy, so a caller may modify the array without affecting other
            // callers.
            return values().clone();
        }

        public String getDescription() {
            // The string is looked up on each call rather than cached.
            return appContext.getString(descResId);
        }

        public String getTitle() {
            return appContext.getString(labelResId);
        }
    }

    /**
     * Application context used for string-id resolution.
     */
    protected static Context appContext;

    /**
     * Shared by all subclasses; starts false.
     */
    protected static boolean enabled = false;

    /**
     * Default style.
     */
    protected static final DisplayStyle defaultStyle = DisplayStyle.Auto;

    public abstract void init(Context context);

    public abstract boolean isActive();

    public abstract DisplayStyle getStyle();

    public abstract String getTitle(Context ctx);

    public abstract String getSubtitle(Context ctx);

    public abstract boolean isLocked();

    public abstract String getHint(Context context);

    public abstract boolean isDefault();

    public abstract String getFooter(Context ctx);

    public abstract boolean isVisible();

    public abstract String getLabel(Context ctx);

    public abstract boolean isEnabledFlag();

    public abstract String getName();
}
