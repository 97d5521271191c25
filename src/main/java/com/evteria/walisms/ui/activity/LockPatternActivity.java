/*
 * Builds a lock-pattern screen in code and exposes each view through a public field. The layout is
 * a header that takes the spare height, a thin top strip, the pattern grid, a thicker bottom strip
 * and a status line. An optional bar adds restart and confirm buttons. Subclasses and
 * collaborators use the fields to set text and react to input. When buildLayout is called with
 * false, the button fields stay null. onDestroy asks the optional lock store to stop observing.
 */
package com.evteria.walisms.ui.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.walisms.ui.components.LinearLayoutWithDefaultTouchRecepient;
import com.evteria.walisms.ui.components.LockPatternStore;
import com.evteria.walisms.ui.components.LockPatternView;

import unnamed.ResourceConfig;

public abstract class LockPatternActivity extends Activity {
    public LockPatternView patternView;
    public TextView statusView;
    public TextView headerView;
    public Button restartButton;
    public Button confirmButton;
    public LockPatternStore lockStateController;
    protected LinearLayoutWithDefaultTouchRecepient rootLayout;
    protected float density;

    /**
     * Passing false skips the whole button bar, so restartButton and confirmButton stay null and
     * callers must check them before use.
     */
    protected void buildLayout(final boolean withButtons) {
        density = getResources().getDisplayMetrics().density;
        final ResourceConfig resourceConfig = ResourceConfig.getInstance(
                getApplicationContext());
        rootLayout = new LinearLayoutWithDefaultTouchRecepient(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // The color resource id is resolved by name through ResourceConfig.
        rootLayout.setBackgroundResource(resourceConfig.getColorId("black"));
        // The root fills the window's height while its width wraps its widest child.
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

        headerView = new TextView(this);
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextSize(18.0f);
        // Zero height with weight 1 lets the header absorb all height left after the fixed-size
        // children. The grid, strips and status line therefore sit below a header that grows or
        // shrinks with the screen.
        rootLayout.addView(headerView, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 0, 1.0f));

        View view = new View(this);
        view.setBackgroundResource(resourceConfig.getDrawableId("code_lock_top"));
        rootLayout.addView(view, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, (int) (2.0f * density)));

        this.patternView = new LockPatternView(this);
        // Both dimensions wrap content, so the pattern view decides its own size when measured.
        rootLayout.addView(this.patternView, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        view = new View(this);
        view.setBackgroundResource(resourceConfig.getDrawableId("code_lock_bottom"));
        rootLayout.addView(view, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, (int) (density * 8.0f)));

        this.statusView = new TextView(this);
        this.statusView.setTextSize(14.0f);
        this.statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Gravity on the layout params centers the wrap-content status line within the column, and
        // the text gravity centers the lines inside it.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        rootLayout.addView(this.statusView, layoutParams);

        if (withButtons) {

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setBackgroundResource(android.R.drawable.bottom_bar);
            layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            int i = (int) (4.0f * density);
            int j = (int) (5.0f * density);
            // Side margins are 4 dp, the top margin is 5 dp and the bottom margin is 1 dp. At
            // density 2.0 these become 8, 10 and 2 px.
            layoutParams.setMargins(i, j, i, (int) (density * 1.0f));
            rootLayout.addView(linearLayout, layoutParams);

            this.restartButton = new Button(this);
            this.restartButton.setId(32);
            this.restartButton.setSingleLine(true);
            // A single line with marquee ellipsizing keeps a long label on one line instead of
            // wrapping it and growing the bar.
            this.restartButton.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            this.restartButton.setText(resourceConfig
                    .getString("restart_button_text"));
            layoutParams = new LinearLayout.LayoutParams(
                    (int) (140.0f * density), LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            linearLayout.addView(this.restartButton, layoutParams);

            view = new View(this);
            view.setVisibility(View.INVISIBLE);
            // This invisible spacer still takes layout space. Its weight of 1 soaks up all width
            // between the two fixed 140 dp buttons, which pushes confirm against the right edge.
            linearLayout.addView(view, new LinearLayout.LayoutParams((int) (density * 1.0f), 0, 1.0f));

            this.confirmButton = new Button(this);
            this.confirmButton.setId(33);
            this.confirmButton.setSingleLine(true);
            this.confirmButton.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            this.confirmButton.setText(resourceConfig
                    .getString("confirm_button_text"));
            this.confirmButton.setCompoundDrawablePadding((int) (density * 3.0f));
            // Places the icon to the right of the label with 3 dp padding.
            this.confirmButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, resourceConfig.getDrawable("ic_btn_next"),
                    null);
            layoutParams = new LinearLayout.LayoutParams(
                    (int) (140.0f * density), LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            linearLayout.addView(this.confirmButton, layoutParams);
        }
        setContentView(rootLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when no store was assigned; otherwise the store stops observing once the
        // activity is destroyed.
        if (this.lockStateController != null) {
            this.lockStateController.stopObserving();
        }
    }
}
