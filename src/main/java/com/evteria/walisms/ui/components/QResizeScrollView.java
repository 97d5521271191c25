/*
 * ScrollView that reports two events to optional listeners: the end of each draw pass, and each
 * size change with the new and old dimensions. Either listener may be null, and replacing it takes
 * effect on the next event.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class QResizeScrollView extends ScrollView {

    private OnBoundsChangeListener sizeChangeListener;
    private OnRefreshListener drawListener;

    public QResizeScrollView(Context context) {
        super(context);
    }

    public QResizeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QResizeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setDrawListener(OnRefreshListener listener) {
        this.drawListener = listener;
    }

    public void setSizeChangeListener(OnBoundsChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    /**
     * Called once per draw pass, after the whole view tree including children has been drawn. The
     * listener must not request a redraw unconditionally, or draws will keep repeating.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (drawListener != null) {
            drawListener.onRefresh();
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Fires after the superclass has handled the new size, such as when the view is resized by
        // a soft keyboard or by the first layout.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangeListener != null) {
            sizeChangeListener.onBoundsChanged(w, h, oldw, oldh);
        }
    }
}
