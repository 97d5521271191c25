/*
 * RelativeLayout that, after its normal drawing, paints a stored bitmap scaled to the layout's
 * width and aligned to its bottom edge. setBackgroundImage supplies the bitmap and onDraw does the
 * scaling.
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
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that supports drawing background image at the bottom of the
 * layout
 * 
 */
public class RelativeLayoutExpand extends RelativeLayout {
    private Paint paint;
    private Bitmap bitmap;
    public RelativeLayoutExpand(Context context) {
        super(context);
        initPaint();
    }

    public RelativeLayoutExpand(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public RelativeLayoutExpand(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }
    
    /**
     * A BitmapDrawable replaces the stored bitmap and null clears it. Other drawables are ignored
     * and keep the previous bitmap.
     */
    public void setBackgroundImage(Drawable d) {
        if (d instanceof BitmapDrawable) {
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
            
            // For a 1080 px wide layout 1600 px tall and a 540x200 bitmap, the scale is 2 and the
            // offset is 1600 - 400 = 1200, so the image fills the bottom 400 px.
            float scale = (float) viewW / (float) bitmapW;
            // scale to the view width and align the bitmap to the bottom
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(0, viewH - scale * bitmapH);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }
}
