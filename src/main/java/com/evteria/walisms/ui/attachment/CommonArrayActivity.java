/*
 * Shows a list of strings from one of three built-in arrays, picked by an integer mode extra, and
 * returns the tapped entry's text to the caller as an activity result. onCreate builds the layout,
 * sets the title and array for modes 0 to 2, and attaches the adapter. Each onResume reapplies the
 * theme chosen by the "style" preference and scrolls back to the first visible row saved in
 * onPause. A tap stores that row's text under an attachment-data extra, sets RESULT_OK and
 * finishes.
 */
package com.evteria.walisms.ui.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.AppUtils;
import unnamed.DrawableCache;
import unnamed.ThemeManager;

public class CommonArrayActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {
    private ListView listView;
    private TextView titleView;
    private QLinearLayoutExpand contentLayout;
    private StringArrayAdapter adapter;
    private PreferenceStore preferences;
    /**
     * Saved in onPause and restored in onResume. It starts at 0, so the first resume shows the top
     * of the list.
     */
    private int scrollPosition;
    /**
     * Read once from the launching intent in onCreate.
     */
    private int mode;

    private void buildLayout() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        titleView = new TextView(this);
        titleView.setTextSize(24.0f);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayout.addView(titleView, layoutParams);

        contentLayout = new QLinearLayoutExpand(this);
        // Zero height with weight 1 lets the content area fill all the space below the title.
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                0, 1.0f);
        linearLayout.addView(contentLayout, layoutParams);

        listView = new ListView(this);
        listView.setFocusable(true);
        // A transparent cache color hint lets the themed background show through behind rows while
        // scrolling, instead of a solid fill.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setOnItemClickListener(this);
        // The activity itself is the context-menu listener, so long-press menus go through its
        // onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        contentLayout.addView(listView, layoutParams);
        setContentView(linearLayout);
    }

    /**
     * Reads style, defaulting to 2, and sets one coordinated group of visuals: the title's
     * background and color, the content area's background and background image, and the list's
     * divider and selector. Styles 0 to 2 take built-in resources through DrawableCache. Style 3
     * loads named resources from an installed theme package. Any other value leaves the views as
     * they were.
     */
    private void applyTheme() {
        DrawableCache cache = DrawableCache.getInstance();
        int style = PreferenceStore.getInstance(this).getInt("style", 2);
        Resources resources = this.getResources();
        switch (style) {
            case 0:
                titleView.setBackgroundDrawable(cache.getDrawable(
                        this, 2130837599));
                titleView.setTextColor(resources
                        .getColor(2131230737));
                contentLayout.setBackgroundDrawable(cache.getDrawable(this,
                        2130837565));
                contentLayout.setBackgroundImage(cache.getDrawable(this,
                        2130837568));
                // The list is checked for null before each divider and selector assignment in
                // every style branch.
                if (listView != null) {
                    listView.setDivider(cache.getDrawable(this,
                            2130837708));
                    listView.setSelector(cache.getDrawable(this,
                            2130837562));
                }
                break;
            case 1:
                titleView.setBackgroundDrawable(cache.getDrawable(
                        this, 2130837600));
                titleView.setTextColor(resources
                        .getColor(2131230762));
                contentLayout.setBackgroundDrawable(cache.getDrawable(this,
                        2130837566));
                contentLayout.setBackgroundImage(cache.getDrawable(this,
                        2130837569));
                if (listView != null) {
                    listView.setDivider(cache.getDrawable(this,
                            2130837709));
                    listView.setSelector(cache.getDrawable(this,
                            2130837563));
                }
                break;
            case 3:
                // Relies on the preferences field, which onCreate assigns before the first
                // onResume calls this method.
                String pluginPackageName = preferences
                        .getString("theme_package_name");
                // Only a theme package that is still installed gets loaded, and its branch ends
                // with break.
                if (AppUtils.isPackageInstalled(this,
                        pluginPackageName)) {
                    ThemeManager themeManager = ThemeManager
                            .getInstance(this);
                    themeManager.loadThemePackage(pluginPackageName);
                    titleView.setBackgroundDrawable(themeManager
                            .getDrawable("bg_top"));
                    titleView.setTextColor(themeManager
                            .getColor("title"));
                    contentLayout.setBackgroundDrawable(themeManager
                            .getDrawable("bg_main"));
                    contentLayout.setBackgroundImage(themeManager
                            .getTailDrawable("bg_main_tail"));
                    if (listView != null) {
                        listView.setDivider(themeManager
                                .getDrawable("list_divider"));
                        listView.setSelector(themeManager
                                .getDrawable("bg_listitem_selector"));
                    }
                    break;
                } else {
                    // Theme package is gone: reset the style and fall through to style 2.
                    PreferenceStore store = PreferenceStore
                            .getInstance(this);
                    store.putString("style", "2");
                    store.save();
                }
            // Also reached from style 3 through the missing-package branch above.
            case 2:
                titleView.setBackgroundDrawable(cache.getDrawable(
                        this, 2130837598));
                titleView.setTextColor(resources
                        .getColor(2131230794));
                contentLayout.setBackgroundDrawable(cache.getDrawable(this,
                        2130837564));
                contentLayout.setBackgroundImage(cache.getDrawable(this,
                        2130837567));
                if (listView != null) {
                    listView.setDivider(cache.getDrawable(this,
                            2130837707));
                    listView.setSelector(cache.getDrawable(this,
                            2130837561));
                }
                break;
            // Any unlisted style value leaves the title, content area and list unthemed.
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before setPaddedContent and the title and adapter calls below,
        // because they all use the views it creates.
        buildLayout();
        setPaddedContent(listView);
        Intent intent =
                getIntent();
        // A missing extra gives mode 0, so the first array and its title are used.
        this.mode = intent.getIntExtra("cn.com.evteria.walisms.mode", 0);
        int i = 0;
        // Each mode pairs one string-array resource id with one title string resource.
        switch (mode) {
            case 0:
                i = 2131165207;
                titleView.setText(2131362131);
                break;
            case 1:
                i = 2131165216;
                titleView.setText(2131362278);
                break;
            case 2:
                i = 2131165217;
                titleView.setText(2131362279);
                break;
            default:
                break;
        }
        // Assigned here, before onResume runs applyTheme, which reads this field for style 3.
        this.preferences = PreferenceStore.getInstance(this);
        this.adapter = new StringArrayAdapter(this, i);
        listView.setAdapter(this.adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.preferences = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        Intent intent = new Intent();
        // Every row is the TextView that getView returns, so this cast yields the row's text. For
        // example, tapping the third row returns items[2] under this key.
        intent.putExtra("cn.com.evteria.walisms.basecomposeactivity.attachment_data",
                ((TextView) view).getText().toString());
        // RESULT_OK together with the data intent is delivered to the caller once finish closes
        // this screen.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.listView != null) {
            // Remembers the index of the topmost visible row so onResume can scroll back to it.
            this.scrollPosition = this.listView.getFirstVisiblePosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is reapplied on every resume, so a style change made while this screen was
        // hidden shows up on return.
        applyTheme();
        if ((this.scrollPosition >= 0) && (this.listView != null)) {
            // Jumps straight to the saved row. If row 12 was at the top when the screen paused,
            // row 12 is at the top again.
            this.listView.setSelection(this.scrollPosition);
        }
    }

    /**
     * Renders each entry of a string-array resource as a plain TextView. The text color is chosen
     * from the style preference, which is read once in the constructor.
     */
    public class StringArrayAdapter extends BaseAdapter {
        private final Context context;
        private final String[] items;
        private final int textColor;
        private final int style;
        private final float density;
        private int textSize = 16;

        public StringArrayAdapter(Context context, int arrayId) {
            this.context = context;
            items = context.getResources().getStringArray(
                    arrayId);
            // Read only here, so a later style change affects rows only when a new adapter is
            // built.
            style = PreferenceStore.getInstance(context).getInt("style", 2);
            this.density = this.context.getResources().getDisplayMetrics()
                    .density;
            Resources resources = this.context.getResources();
            // Styles 0 to 2 map to fixed color resources, style 3 asks ThemeManager for its
            // "help_item" color, and any other value falls back to black.
            switch (style) {
                case 0:
                    textColor = resources
                            .getColor(2131230735);
                    break;
                case 1:
                    textColor = resources
                            .getColor(2131230760);
                    break;
                case 3:
                    textColor = ThemeManager.getInstance(this.context)
                            .getColor("help_item");
                    break;
                case 2:
                    textColor = resources
                            .getColor(2131230792);
                    break;
                default:
                    textColor = Color.BLACK;
                    break;
            }
        }

        @Override
        public int getCount() {
            // A null array counts as an empty list.
            return items != null ? items.length : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the string. onItemClick reads the text from the row
            // view instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // A new row gets its size, padding and color once. A recycled row keeps them, and only
            // its text is set again below.
            if (convertView == null) {
                textView = new TextView(this.context);
                textView.setTextSize(this.textSize);
                // Left padding is 15 dp and the other sides are 5 dp; at density 1.5 this is 22 px
                // on the left and 7 px elsewhere.
                textView.setPadding((int) (15.0f * this.density),
                        (int) (this.density * 5.0f),
                        (int) (this.density * 5.0f),
                        (int) (this.density * 5.0f));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextColor(this.textColor);
            } else {
                textView = (TextView) convertView;
            }

            textView.setText(this.items[position]);
            return textView;
        }
    }
}
