/*
 * LinearLayout that draws a bitmap scaled to its width and pinned to its bottom edge after its
 * normal drawing. It also forwards every size change to an optional OnBoundsChangeListener.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that supports drawing background image at the bottom of the
 * layout
 * 
 */
public class QLinearLayoutExpand extends LinearLayout {
    private Paint paint;
    private Bitmap bitmap;
    private OnBoundsChangeListener sizeChangeListener;

    public QLinearLayoutExpand(Context context) {
        super(context);
        initPaint();
    }

    public QLinearLayoutExpand(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setOnBoundsChangeListener(OnBoundsChangeListener listener) {
        sizeChangeListener = listener;
    }

    /**
     * A null drawable clears the bitmap, and a BitmapDrawable replaces it. Other drawable types
     * keep the previous bitmap.
     */
    public void setBackgroundImage(Drawable d) {
        if (d != null && d instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) d).getBitmap();
        }
        if (d == null) {
            bitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            int viewW = getWidth();
            int viewH = getHeight();
            int bitmapW = bitmap.getWidth();
            int bitmapH = bitmap.getHeight();

            // Same width-fit rule as the other expand views: a 720 px wide layout with a 360x150
            // bitmap uses scale 2, drawing it 720x300 with its bottom edge on the layout's bottom.
            float scale = (float) viewW / (float) bitmapW;
            // scale to the view width and align the bitmap to the bottom
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(0, viewH - scale * bitmapH);
            canvas.drawBitmap(bitmap, matrix, paint);

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The listener receives the new and old sizes after the superclass has handled the change;
        // on first layout the old sizes are 0.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangeListener != null) {
            sizeChangeListener.onBoundsChanged(w, h, oldw, oldh);
        }
    }
}
