/*
 * Custom view that draws one row: an optional icon at the left, text vertically centred, an
 * optional badge after the text start, and an optional arrow at the right. Margins are scaled by
 * screen density in init, and setItem computes the text baseline and a minimum height. onMeasure
 * then shrinks the row proportionally when the parent offers less height than that minimum. Badge
 * and arrow are drawn only when text is non-null.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A view that draws an icon, a text and an arrow in one row
 */
public class QItemView extends View {
    private Paint textPaint;

    /**
     * Starts at 0 so the first setTextSize(18) call from init sees a change and applies it.
     */
    private int textSize = 0;
    private int textColor;
    private Drawable icon;
    private int iconWidth;
    private int iconHeight;
    private String text;
    private int textBaseline;
    private Drawable badge;
    private int badgeWidth;
    private int badgeHeight;
    private Drawable arrow;
    private int arrowWidth;
    private int arrowHeight;
    private float density;
    /**
     * These four start as density-independent values and become pixels in init; textGap and
     * arrowMinWidth stay unscaled.
     */
    private int topMargin = 15;
    private int gap = 15;
    private int leftMargin = 8;
    private int rightMargin = 8;
    private int textGap = 10;
    private int minHeight = 0;
    private int arrowMinWidth = 48;
    private boolean centerArrow = false;

    private int badgeOffsetX;

    public QItemView(Context context) {
        super(context);
        init();
    }

    public QItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Compound assignment truncates the scaled value to int; at density 1.5, topMargin 15 becomes
     * 22 and leftMargin 8 becomes 12.
     */
    private void init() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        setTextSize(18);
        textPaint.setTextAlign(Paint.Align.LEFT);
        density = getContext().getResources().getDisplayMetrics().density;
        topMargin *= density;
        gap *= density;
        leftMargin *= density;
        rightMargin *= density;
    }

    public String getText() {
        return this.text;
    }

    /**
     * setItem recomputes minHeight, so a value set here survives only if it is set after setItem.
     */
    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setArrow(Drawable d) {
        arrow = d;
        if (d != null) {
            arrowWidth = d.getIntrinsicWidth();
            arrowHeight = d.getIntrinsicHeight();
        } else {
            arrowWidth = 0;
            arrowHeight = 0;
        }
        invalidate();
    }

    /**
     * The baseline is read from the paint's current metrics, so setTextSize should come before
     * this call. With ascent -20 and top -24, textBaseline is 20 - (-20 + 24) = 16. minHeight
     * becomes the largest of the icon height, the baseline and the arrow height, plus gap and
     * topMargin.
     */
    public void setItem(Drawable icon, String text, Drawable arrow) {
        this.icon = icon;
        if (icon != null) {
            iconWidth = icon.getIntrinsicWidth();
            iconHeight = icon.getIntrinsicHeight();
            textGap = 10;
        } else {
            iconWidth = 0;
            iconHeight = 0;
            textGap = 0;
        }
        this.text = text;
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        textBaseline = Math.abs(fm.ascent)
                - (fm.ascent - fm.top);

        this.arrow = arrow;
        if (arrow != null) {
            arrowWidth = arrow.getIntrinsicWidth();
            arrowHeight = arrow.getIntrinsicHeight();
        } else {
            arrowWidth = 0;
            arrowHeight = 0;
        }
        minHeight = Math.max(Math.max(iconHeight, textBaseline),
                arrowHeight);
        minHeight += gap + topMargin;
    }
    
    /**
     * The argument is taken in density-independent units and converted to pixels with truncation.
     */
    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
        this.rightMargin *= density;
    }
    
    /**
     * Converts scaled sp units to pixels for the current display, truncating to int; 18 sp at
     * scale 2.0 gives 36 px.
     */
    public void setTextSize(int textSize) {
        if (this.textSize != textSize) {
            this.textSize = textSize;               

            Context context = getContext();
            Resources r = context == null ? Resources.getSystem() : context
                    .getResources();
            int pixels = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, textSize, r.getDisplayMetrics());

            textPaint.setTextSize(pixels);
          
        }
    }

    public void setTextColor(int textColor) {
        if (textColor != this.textColor) {
            this.textColor = textColor;
            textPaint.setColor(this.textColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int x = leftMargin;
        if (icon != null) {
            icon.setBounds(x, topMargin, x + iconWidth, topMargin
                    + iconHeight);
            icon.draw(canvas);
            x += iconWidth;
        }
        if (text != null) {
            x += textGap;
            // The baseline is placed at (textBaseline + height) / 2, which centres the text box in
            // the row; a 16 px baseline in a 60 px row draws at y 38.
            canvas.drawText(text, x, (textBaseline + height) / 2, textPaint);
            if (badge != null) {
                // badgeOffsetX is measured from the text's start x, not from its end.
                x += badgeOffsetX;
                badge.setBounds(x, topMargin, x + badgeWidth, topMargin + badgeHeight);
                badge.draw(canvas);
            }
            if (arrow != null) {
                x = width - rightMargin - arrowWidth;
                // With centerArrow set, an arrow narrower than 48 px is moved left by half the
                // difference, so it is centred in a 48 px slot.
                if (centerArrow && arrowWidth < arrowMinWidth) {
                    x -= (arrowMinWidth - arrowWidth) / 2;
                }
                // Subtraction binds tighter than shift, so this is (height - arrowHeight) / 2,
                // centring the arrow vertically.
                int y = height - arrowHeight >> 1;
                arrow.setBounds(x, y, x + arrowWidth, y + arrowHeight);
                arrow.draw(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int mHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Scales down only when the height is constrained below minHeight. With minHeight 80 and
        // an offered height of 40, the scale is 0.5, so a 400 px width becomes 200 and the height
        // 40. An UNSPECIFIED height keeps scale 1.
        float scale = Math.min(
                1.0f,
                (modeHeight != MeasureSpec.UNSPECIFIED && mHeight < minHeight) ? (float) mHeight
                        / (float) minHeight
                        : 1.0f);
        int resWidth = (int) (mWidth * scale);
        int resHeight = (int) (minHeight * scale);
        super.setMeasuredDimension(resolveSize(resWidth, widthMeasureSpec),
                resolveSize(resHeight, heightMeasureSpec));
    }
}
