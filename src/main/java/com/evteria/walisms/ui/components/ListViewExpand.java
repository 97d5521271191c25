/*
 * ListView that, after its own onDraw, paints a bitmap scaled to the list's width and aligned to
 * its bottom edge. setBackgroundImage supplies the bitmap, and the child rows are drawn afterward
 * over it.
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
import android.widget.ListView;

public class ListViewExpand extends ListView
{
	private Bitmap backgroundBitmap;
	private Paint paint;
	
	public ListViewExpand(Context context)
	{
		super(context);
		init();
	}

	public ListViewExpand(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * Only a BitmapDrawable replaces the bitmap; null clears it, and any other drawable type
	 * leaves the previous bitmap in place.
	 */
	public void setBackgroundImage(Drawable drawableRes)
	{
		if(drawableRes != null)
		{
			if(drawableRes instanceof BitmapDrawable)
				backgroundBitmap = ((BitmapDrawable)drawableRes).getBitmap();
		}
		
		if(drawableRes == null)
			backgroundBitmap = null;
	}
	
	@Override
  protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(backgroundBitmap != null)
		{
			int mWidth = getWidth();
			int mHeight = getHeight();
			int oldWidth = backgroundBitmap.getWidth();
			int oldHeight = backgroundBitmap.getHeight();
			
			// The same factor scales both axes, so the aspect ratio is kept: a 240x300 bitmap in a
			// 480x800 view scales by 2 to 480x600.
			float scale = mWidth / (float)oldWidth;
			
			Matrix m = new Matrix();
			m.postScale(scale, scale);
			// Shifts the image down so its bottom meets the view's bottom: 800-600=200 in the
			// example; a bitmap taller than the view gets a negative shift and its top is cut off.
			m.postTranslate(0, (float)mHeight - scale * oldHeight);
			
			canvas.drawBitmap(backgroundBitmap, m, paint);
		}
	}
}
