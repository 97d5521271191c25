/*
 * Draws a vertical index strip of "#" and A–Z and reports the letter under the finger to a
 * LetterSelectListener. onDraw and dispatchTouchEvent split the height into the same equal slots,
 * so the slot a touch falls in is the letter drawn there. A press calls onTouchDown, reports a
 * letter and shows touchBackground. Moves report letters again, and release or cancel calls
 * onTouchUp and clears the background. Touch handling here runs only while a listener is set.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LetterScrollView extends View
{
	private Context context;
	private Paint paint;
	/**
	 * Every callback is skipped while this is null, and a press is then left to the default View
	 * dispatch.
	 */
	private LetterSelectListener listener; // 选择字母回调函数

	// 初始为 '#' + 'A'-'Z' 的字符串数组 (字母顺序由'#'排列最前)
	private String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };
	/**
	 * Applied to paint in init and again whenever setLetterColor changes it.
	 */
	private int letterColor = 0xff666666; // 字母颜色(深灰色)
	private Drawable touchBackground; // touch background (引用自外部)
	private boolean touching = false;
	/**
	 * Last finger y in view coordinates, refreshed on press and on every move.
	 */
	private float touchY = 0f; // touchY坐标

	public LetterScrollView(Context context)
	{
		super(context);
		init(context);
	}

	public LetterScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public LetterScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true); // 抗锯齿,消除字体锯齿效果
		paint.setTextAlign(Paint.Align.CENTER); // 居中
		paint.setColor(letterColor);

		setBackgroundColor(Color.TRANSPARENT); // 透明背景
	}

	public void setLetterColor(int colorValue)
	{
		letterColor = colorValue;
		paint.setColor(letterColor);
	}

	/**
	 * 调用者给背景资源
	 */
	@SuppressWarnings("deprecation")
  public void setTouchBackground(Drawable background)
	{
		if (background != null)
		{
			touchBackground = background; // 背景
		}
		else
			touchBackground = null;
	}

	/**
	 * 候选字母回调
	 */
	public void setOnLetterSelectListener(LetterSelectListener listener)
	{
		this.listener = listener;
	}

	// dispatchTouchEvent() -> onTouchEvent()： touch事件处理流程
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				touching = true;
				if (listener != null)
				{
					listener.onTouchDown(); // 先触发触屏事件
					touchY = event.getY(); // 获取触点
					if (listener != null && letters != null)
					{
						final int letter_len = letters.length;
						final int h = getHeight(); // 总高度
						// Integer division leaves spare pixels that yStart splits above and below:
						// h=550 with 27 letters gives unitHeight 20 and yStart (550-540)/2=5, so
						// y=95 maps to (95-5)/20=4.5, truncated to 4, which is "D".
						int unitHeight = h / letter_len; // 单字符高度
						float yStart = (h - (unitHeight * letter_len)) / 2; // 起点纵坐标
						// The float division never throws: if the view is under 27 px tall,
						// unitHeight is 0 and the quotient is infinite or NaN, which the int cast
						// turns into a huge value, a very negative value or 0, all pulled back by
						// the clamps below.
						int index = (int) ((touchY - yStart) / unitHeight);
						
						
						// The finger can leave the strip while dragging, giving y below 0 or past
						// the height, so the index is forced into 0..27-1.
						if (index < 0) {
						
							index = 0;
						}
						if (index > letter_len - 1) {
							index = letter_len - 1;
						}
						listener.onLetterSelected(letters[index]); // 回调字母
						// 设置背景
						setBackgroundDrawable(touchBackground);
						invalidate(); // 统一绘制: onDraw()
						// Consuming the press here skips the default dispatch for it.
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				touchY = event.getY();
				if (listener != null && letters != null)
				{
					final int letter_len = letters.length;
					final int h = getHeight(); // 总高度
					
					int unitHeight = h / letter_len; // 单字符高度
					float yStart = (h - (unitHeight * letter_len)) / 2; // 起点纵坐标
					// Same slot mapping as the press branch, so dragging reports each letter the
					// finger crosses, including repeats of the same letter.
					int index = (int) ((touchY - yStart) / unitHeight);
					
					if (index < 0) {
						
						index = 0;
					}
					if (index > letter_len - 1) {
						index = letter_len - 1;
					}
					listener.onLetterSelected(letters[index]);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				if (listener != null)
				{
					listener.onTouchUp();
					// Undoes the background set on press.
					setBackgroundDrawable(null); // 置空背景
					invalidate(); // 统一绘制
					return true;
				}
		}
		// Reached for moves, for press or release while no listener is set, and for any other
		// action.
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		final int h = getHeight(); // 总高度
		final int width = getWidth();
		if(letters != null)
		{
			final int letter_len = letters.length;
			int unitHeight = h / letter_len; // 单字符高度
			// The first baseline sits one slot below the top margin, so each letter rests on the
			// bottom of its own slot: h=540 gives unitHeight 20 and baselines at 20, 40, …, 540.
			float baseLineY = (h - unitHeight * letters.length) / 2 + unitHeight; // 居中
			// Text height is 5/6 of a slot, computed in int before the cast: 540*5/(27*6)=2700/162
			// gives 16, not 16.67.
			float textSize = (float)(h * 5 / (letter_len * 6));
			paint.setTextSize(textSize); // 设置字体大小
			int i = 0;
			
			// With Paint.Align.CENTER set in init, this x is the horizontal middle of each glyph.
			final float xPos = width / 2;
			while (i < letter_len)
			{
				canvas.drawText(letters[i], xPos, baseLineY, paint); // 绘制
				baseLineY += unitHeight; // 步长
				++i;
			}
		}
	}

	/**
	 * 接口
	 */
	public interface LetterSelectListener
	{
		// 回调候选字母
		void onLetterSelected(String letter);

		// 回调触点按下
		void onTouchDown();

		// 回调触点抬起
		void onTouchUp();
	}
}
