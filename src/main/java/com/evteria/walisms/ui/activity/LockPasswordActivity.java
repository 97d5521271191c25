/*
 * Builds a full-screen numeric password screen in code for subclasses to drive. The screen has a
 * message line, a hairline divider, a masked digit-only input field, a stretching spacer, and a
 * bottom bar with cancel and continue buttons. buildLayout fills the protected view fields and the
 * density, and those fields stay null until it has run. Every size is given in dp and converted to
 * pixels with that density. onDestroy tells the optional lock store to stop observing.
 */
package com.evteria.walisms.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evteria.walisms.ui.components.LockPatternStore;

import unnamed.ResourceConfig;

public abstract class LockPasswordActivity extends Activity {
    /**
     * Static, so all instances share one Handler; it binds to the Looper of whichever thread first
     * initialises the class.
     */
    protected static Handler handler = new Handler();
    public TextView messageView;
    protected TextView passwordInput;
    protected Button cancelButton;
    protected Button continueButton;
    protected float density;
    protected long startTime = -1L;
    /**
     * May stay null; onDestroy checks for that before calling stopObserving.
     */
    protected LockPatternStore lockStateController;

    protected void buildLayout() {
        // Read first because every margin and width below is a dp value times this factor. At
        // density 1.5, 10 dp becomes (int) 15.0 = 15 px, and 5 dp becomes (int) 7.5 = 7 px, since
        // the cast truncates.
        density = getResources().getDisplayMetrics().density;
        final ResourceConfig resourceConfig = ResourceConfig.getInstance(
                getApplicationContext());

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        linearLayout.setBackgroundResource(android.R.color.background_dark);

        this.messageView = new TextView(this);
        // Capped at two lines so a long message cannot push the input field further down.
        this.messageView.setMaxLines(2);
        this.messageView.setGravity(Gravity.CENTER);
        this.messageView.setTextSize(24.0f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int) (this.density * 10.0f), 0,
                (int) (this.density * 10.0f));
        linearLayout.addView(this.messageView, layoutParams);

        final View view = new View(this);
        view.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
        layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 1);
        layoutParams.topMargin = (int) (6.0f * this.density);
        linearLayout.addView(view, layoutParams);

        this.passwordInput = new EditText(this);
        this.passwordInput.setSingleLine(true);
        // The phone input type brings up a numeric keypad. DigitsKeyListener(false, false), used
        // here as an input filter, allows neither a sign nor a decimal point, so any non-digit
        // characters that still arrive are dropped.
        this.passwordInput.setInputType(InputType.TYPE_CLASS_PHONE);
        this.passwordInput.setFilters(new InputFilter[] {new DigitsKeyListener(
                false, false)});
        // Shows each typed digit as a mask character instead of the digit.
        this.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        this.passwordInput.setGravity(Gravity.CENTER);
        this.passwordInput.setTextSize(32.0f);
        this.passwordInput.setBackgroundResource(resourceConfig
                .getDrawableId("password_field_default"));
        this.passwordInput.setTextColor(Color.WHITE);
        this.passwordInput.getPaint().setFakeBoldText(true);
        layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) (30.0f * this.density),
                (int) (15.0f * this.density),
                (int) (30.0f * this.density), 0);
        linearLayout.addView(this.passwordInput, layoutParams);

        final LinearLayout linearLayout2 = new LinearLayout(this);
        // Zero height with weight 1 makes this empty layout absorb all leftover vertical space,
        // which pushes the button bar to the bottom of the screen.
        linearLayout.addView(linearLayout2,
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f));

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundResource(android.R.drawable.bottom_bar);
        linearLayout.addView(relativeLayout, new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        this.cancelButton = new Button(this);
        this.cancelButton.setId(16);
        this.cancelButton.setText(resourceConfig.getString("cancel_button_text"));
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                (int) (150.0f * this.density), LayoutParams.WRAP_CONTENT);
        // One margin value is reused on all four sides of both buttons.
        int margins = (int) (5.0f * this.density);
        buttonParams.setMargins(margins, margins, margins, margins);
        // Any non-zero value passed to addRule turns on an alignment rule such as
        // ALIGN_PARENT_LEFT; the continue button uses the right edge the same way.
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        relativeLayout.addView(this.cancelButton, buttonParams);

        this.continueButton = new Button(this);
        this.continueButton.setId(17);
        this.continueButton.setText(resourceConfig
                .getString("continue_button_text"));
        this.continueButton.setCompoundDrawablePadding((int) (density * 10.0f));
        // Puts the icon to the right of the text, separated by the 10 dp padding set just above.
        this.continueButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                resourceConfig.getDrawable("ic_btn_next"), null);
        buttonParams = new RelativeLayout.LayoutParams(
                (int) (150.0f * this.density),
                LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(margins, margins, margins, margins);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        relativeLayout.addView(this.continueButton, buttonParams);
        // The column becomes the content view only after all its children are attached.
        setContentView(linearLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Subclasses that never assign the store skip this step; otherwise the store stops
        // observing once the activity is gone.
        if (this.lockStateController != null) {
            this.lockStateController.stopObserving();
        }
    }
}
