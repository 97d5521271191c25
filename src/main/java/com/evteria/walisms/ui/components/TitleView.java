/*
 * A view that draws its drawable at intrinsic size, shrunk uniformly to fit the available width,
 * with bold text centred over it when text is non-null. setBackgroundDrawable stores the drawable
 * and its intrinsic size instead of passing it to View. onMeasure and onDraw both size from those
 * values, so a drawable must be set before the first draw.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TitleView extends View {

	private Drawable drawable;

	private String text;
	private int intrinsicWidth;
	private int intrinsicHeight;
	private Paint paint;
	private int textSize = 36;

	public TitleView(Context context) {
		super(context);
		initPaint();
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float ratio = 1f;
		int width = this.getWidth();
		int height = getHeight();
		// Only shrinks, never enlarges: width 300 with intrinsic width 600 gives ratio 0.5,
		// scaling around the top-left corner.
		if (width < intrinsicWidth) {
			ratio = (float) width / (float) intrinsicWidth;
		}
		canvas.save();
		canvas.scale(ratio, ratio, 0, 0);
		drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
		drawable.draw(canvas);
		if (text != null) {
			Paint.FontMetricsInt metricsInt = paint.getFontMetricsInt();
			// Shifts the baseline so the text sits near the vertical middle; with top -40 and
			// ascent -34, baseline = -6 + 34 = 28, so the text is drawn at intrinsicHeight/2 + 14.
			int baseline = -(metricsInt.ascent - metricsInt.top) + Math.abs(metricsInt.ascent);
			canvas.drawText(text, intrinsicWidth >> 1, intrinsicHeight / 2 + baseline / 2, paint);
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		float ratio = 1f;
		// Under UNSPECIFIED the intrinsic size is kept; otherwise a narrower limit scales both
		// sides by one ratio, e.g. a limit of 300 on 600x200 gives 300x100, before resolveSize
		// applies the specs.
		if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < intrinsicWidth) {
			ratio = (float) widthSize / (float) intrinsicWidth;
		}
		int width = (int) (intrinsicWidth * ratio);
		int height = (int) (intrinsicHeight * ratio);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		this.drawable = d;
		if (d != null) {
			intrinsicWidth = d.getIntrinsicWidth();
			intrinsicHeight = d.getIntrinsicHeight();
		}
	}
}
