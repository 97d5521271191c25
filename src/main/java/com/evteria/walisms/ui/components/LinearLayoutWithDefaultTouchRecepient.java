/*
 * LinearLayout that gives the normal child dispatch first chance at each touch and forwards any
 * event left unconsumed to a chosen descendant. Before forwarding, it shifts the event's
 * coordinates from this layout's space into that descendant's space.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout 
{
    private View defaultTouchRecipient;
    private final Rect hitRect = new Rect();

    public LinearLayoutWithDefaultTouchRecepient(Context context)
    {
        super(context);
    }

    public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setDefaultTouchRecipient(View defaultTouchRecipient) 
    {
        this.defaultTouchRecipient = defaultTouchRecipient;
    }
   
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) 
    {
		if(defaultTouchRecipient == null)
		{
			return super.dispatchTouchEvent(event);
		}else if (super.dispatchTouchEvent(event)) {
			return true;
		}
		
        hitRect.set(0, 0, 0, 0);
	    // Offsetting an empty rect at the origin into the descendant's coordinates yields the
	    // translation between the two spaces; the recipient must be a descendant of this layout.
	    offsetRectIntoDescendantCoords(defaultTouchRecipient, hitRect);  
	
	    // The event is changed in place: a recipient placed at (10, 40) gives a rect at (-10,
	    // -40), so a touch at x=50 arrives at x=40.
	    event.setLocation(event.getX() + hitRect.left, event.getY() + hitRect.top);
	        
		return defaultTouchRecipient.dispatchTouchEvent(event);
    }
}
