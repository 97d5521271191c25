/*
 * Lays its children side by side as full-width pages and shows one page by scrolling horizontally.
 * onInterceptTouchEvent takes a gesture from the children once it moves past the touch slop at an
 * angle under 45°. onTouchEvent then drags the content and, on release, turns to the adjacent page
 * for a fast fling or otherwise snaps to the nearest one. scrollToPage starts a Scroller
 * animation, updates currentPage and sets notifyPending. computeScroll advances the animation
 * frame by frame and calls PageChangeListener once. Clicks on images added by addImageWithId pass
 * the view id to clickListener.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class LineWorkspace extends ViewGroup implements View.OnClickListener {
	private final static int TOUCH_STATE_REST = 0;
	private final static int TOUCH_STATE_SCROLLING = 1;

	/**
	 * tan(45°) is 1, so a move counts as horizontal only when the vertical change is smaller than
	 * the horizontal one.
	 */
	private final double slopTangent = Math.tan(Math.PI / 4);
	private PageChangeListener listener;
	/**
	 * Set by scrollToPage and cleared by computeScroll after notifying, so each page change yields
	 * a single callback.
	 */
	private boolean notifyPending = false;

	private OnPageChangeListener clickListener;
	private Context context;

	private int initialPage = 0;
	private Scroller scroller;

	private VelocityTracker velocityTracker;
	private int touchSlop;
	/**
	 * Index of the page being shown or animated to; onMeasure scrolls to currentPage * width, so
	 * the page survives size changes.
	 */
	public int currentPage;

	private boolean scrollEnabled = true;
	private int touchState = TOUCH_STATE_REST;

	private float touchStartX, touchStartY;
	public LineWorkspace(Context context) {
		super(context);
		init(context);
	}

	public LineWorkspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LineWorkspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		scroller = new Scroller(this.context);
		currentPage = initialPage;
		touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
	}

	private boolean isHorizontalSwipe(float x, float y) {
		// Called only after the horizontal distance exceeds the slop, so the divisor is nonzero;
		// were it zero, the infinite or NaN result would fail the test and the move would not
		// count as horizontal.
		final double tangent = Math.abs((touchStartY - y) / (touchStartX - x));
		return tangent < slopTangent;
	}

	public interface PageChangeListener {
		public void onPageChanged();
	}

	private void notifyListener() {
		if (null != listener)
			listener.onPageChanged();
	}

	public void addImage(int imgRsid) {
		ImageView imgView = new ImageView(this.getContext());
		imgView.setBackgroundResource(imgRsid);
		this.addView(imgView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	public void addImageWithId(int imgRsid, int id) {
		ImageView imgView = new ImageView(context);
		imgView.setBackgroundResource(imgRsid);
		imgView.setId(id);
		imgView.setOnClickListener(this);
		this.addView(imgView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	public void setClickListener(OnPageChangeListener listener) {
		this.clickListener = listener;
	}

	public void setNotifyPending(boolean value) {
		this.notifyPending = value;
	}

	public boolean isNotifyPending() {
		return notifyPending;
	}

	public void scrollToPage(int the_page) {
		// Clamps into 0..childCount-1; with no children, min gives -1 and max lifts that to 0.
		the_page = Math.max(0, Math.min(the_page, getChildCount() - 1));
		// If the view is already at the target offset, nothing is animated and no notification is
		// queued.
		if (getScrollX() != (the_page * getWidth())) {
			final int delta = (the_page * getWidth()) - getScrollX(); // 相对目标页偏移
			// The duration is 2 ms per pixel: moving 480 px takes 960 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			setNotifyPending(true);
			currentPage = the_page;
			invalidate();
		}
	}

	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	public void snapToNearestPage() {
		final int width = getWidth();
		// Adding half a width rounds to the nearest page: width 480 and scrollX 250 gives
		// 490/480=1, while scrollX 230 gives 470/480=0.
		final int page = (getScrollX() + (width / 2)) / width;
		scrollToPage(page);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Asks for another frame, so computeScroll keeps running until the Scroller finishes.
			postInvalidate();
		}
		// This fires on the first computeScroll after scrollToPage, so listeners hear of the
		// change as the animation starts, not when it ends.
		if (isNotifyPending()) {
			notifyListener();
			setNotifyPending(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (null != clickListener) {
			clickListener.onPageSelected(v.getId());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// skip touch handling if scrolling is disabled
		if (!isScrollEnabled()) {
			return false;
		}

		// if in motion then gobble
		if (TOUCH_STATE_REST != touchState) {
			// Once a drag is under way, moves are taken without re-checking slop or angle.
			if (MotionEvent.ACTION_MOVE == ev.getAction()) {
				return true;
			}
		}
		final float x = ev.getX();
		final float y = ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = x;
			touchStartY = y;
			// A press during an unfinished animation counts as scrolling at once, so the finger
			// catches the moving pages instead of reaching a child.
			touchState = (scroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING);
			break;
		case MotionEvent.ACTION_MOVE:
			int xDiff = (int) Math.abs(touchStartX - x);

			if (xDiff > this.touchSlop && isHorizontalSwipe(x, y))
				touchState = TOUCH_STATE_SCROLLING;

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchState = TOUCH_STATE_REST;
			break;
		}

		// Returning true steals the rest of the gesture from the children and routes it to
		// onTouchEvent.
		return (TOUCH_STATE_REST != touchState);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int child_leftPos = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View mChild = getChildAt(i);
			if (mChild.getVisibility() != View.GONE) {
				// Children that are not GONE are forced VISIBLE, so an INVISIBLE child shows; GONE
				// children take no space.
				mChild.setVisibility(View.VISIBLE);

				final int child_width = mChild.getMeasuredWidth();
				// 子视图横向依次布局
				mChild.layout(child_leftPos, 0, child_leftPos + child_width,
						mChild.getMeasuredHeight());
				child_leftPos += child_width;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); // 测量布局参数
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// 所有的子视图均要测量
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child gets the container's own spec, so under an exact width each child is one
			// container width, which is what makes page i sit at i * width.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		// Keeps the current page in view after any size change.
		scrollTo(currentPage * width, 0);
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (this.velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		}
		this.velocityTracker.addMovement(ev);

		final float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			touchStartX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// touchStartX is reused as the last x, so each move scrolls by the step since the
			// previous event; a finger moving left gives a positive delta that reveals later
			// pages.
			final int deltaX = (int) (touchStartX - x);
			touchStartX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker tracker = this.velocityTracker;
			// Velocity in pixels per second; a positive value means the finger moved right, toward
			// the previous page.
			tracker.computeCurrentVelocity(1000);
			final int xVel = (int) tracker.getXVelocity();
			// 快速滑动时翻页, 否则回到最近的页
			if (xVel > 600 && currentPage > 0) {
				scrollToPage(currentPage - 1);
			} else if (xVel < -600 && currentPage < getChildCount() - 1) {
				scrollToPage(currentPage + 1);
			} else {
				snapToNearestPage();
			}
			if (this.velocityTracker != null) {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}
			touchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToNearestPage();
			touchState = TOUCH_STATE_REST;
			break;
		}

		// Always consumes, so the view keeps receiving the gesture even when no child took the
		// press.
		return true;
	}
}
