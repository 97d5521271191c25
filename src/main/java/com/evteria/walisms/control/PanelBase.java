/*
 * Holds the context, density and the title and content views that a subclass creates, and offers
 * setters that restyle those views; each setter dereferences its view, so it works only after the
 * subclass has assigned it.
 */
package com.evteria.walisms.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.evteria.walisms.ui.components.QLinearLayoutExpand;

public abstract class PanelBase
{
	protected TextView titleView;
	protected QLinearLayoutExpand contentView;
	protected Context context;
	protected float density;
	public PanelBase(Context context , float density)
	{
		this.context = context;
		this.density = density;
	}
	public void setTitleBackground(Drawable drawable)
	{
		titleView.setBackgroundDrawable(drawable);
	}
	public void setContentBackground(Drawable drawable)
	{
		contentView.setBackgroundDrawable(drawable);

	}
	
	public void setTitleColor(int color)
	{
		titleView.setTextColor(color);
	}
	public void setContentDrawable(Drawable drawable)
	{
		// Sets the image on the custom expandable layout, unlike setContentBackground, which sets
		// the view background.
		contentView.setBackgroundImage(drawable);

	}
}
