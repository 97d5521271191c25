/*
 * LinearLayout that notifies an optional refresh listener after every draw pass and forwards each
 * size change, with new and old dimensions, to an optional bounds listener.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ResizeLinearLayout extends LinearLayout {

    private OnBoundsChangeListener sizeChangeListener;
    private OnRefreshListener drawListener;

    public ResizeLinearLayout(Context context) {
        super(context);
    }

    public ResizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeChangeListener(OnBoundsChangeListener listener) {
        this.sizeChangeListener = listener;
    }
    
    public void setDrawListener(OnRefreshListener listener) {
        this.drawListener = listener;
    }

    /**
     * Runs after the layout and its children are drawn, so the listener sees a finished frame each
     * time.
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
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangeListener != null) {
            sizeChangeListener.onBoundsChanged(w, h, oldw, oldh);
        }
    }
}
