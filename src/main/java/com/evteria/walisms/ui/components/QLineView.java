/*
 * A thin horizontal divider view: full parent width, 2 px high, with its background taken from the
 * drawable resource passed in.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 
 * 线条视图
 * 
 */
public class QLineView extends View{

	/**
	 * A single static params object shared by every instance, so changing it changes the layout of
	 * all lines that use it.
	 */
	public static LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,2);
	public QLineView(Context context,int wave) {
		super(context);
		this.setBackgroundDrawable(this.getResources().getDrawable(wave));
		this.setLayoutParams(lineParams);
	}

}
