/*
 * Image view that draws an extra bitmap over its normal content, scaled to the view's width and
 * aligned to its bottom edge.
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
import android.widget.ImageView;

/**
 * A view that supports drawing background image at the bottom of the view
 * 
 */
public class QImageViewExpand extends ImageView {    
    private Paint paint;
    private Bitmap bitmap;

    public QImageViewExpand(Context context) {
        super(context);
        initPaint();
    }

    public QImageViewExpand(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public QImageViewExpand(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }
    
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }
    
    /**
     * A BitmapDrawable replaces the stored bitmap and null clears it; any other drawable type
     * leaves the previous bitmap in place. No redraw is requested here, so the change shows at the
     * next draw.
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
            
            // Width-fit scale, applied to both axes. A 480x800 view with a 240x100 bitmap gives
            // scale 2, so the image is drawn 480x200 starting at y 600. A bitmap taller than the
            // view after scaling gets a negative offset, and its top is cut off.
            float scale = (float) viewW / (float) bitmapW;
            // scale to the view width and align the bitmap to the bottom
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(0, viewH - scale * bitmapH);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }
}
