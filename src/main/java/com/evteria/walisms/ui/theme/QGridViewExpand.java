/*
 * Grid view that, after its normal drawing, paints an optional bitmap stretched to the view's
 * width and pinned to its bottom edge, using an anti-aliased paint that every constructor sets up.
 */
package com.evteria.walisms.ui.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.GridView;

public class QGridViewExpand extends GridView{
	
	private Paint paint;
	private Bitmap  image;
	
	
	public QGridViewExpand(Context context) {
		super(context);
		
		initPaint();
		
		
	}
	
	

	public QGridViewExpand(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaint();
		
	}

	public QGridViewExpand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initPaint();
		
	}
	
	private void initPaint(){
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ( image == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		int w = image.getWidth();
		int h = image.getHeight();
		
		// One uniform scale fits the image width to the view; for example, a 240x100 image in a
		// 480-wide view scales by 2, becomes 200 tall and is shifted down by the height minus 200.
		float scale = width/(float)w;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postTranslate(0, height - h * scale);
		
		canvas.drawBitmap(image, matrix, paint);
		
	}
	

}
