/*
 * Shows its children as the faces of a cube that can be swiped round without end. Each child's id
 * also gives its position: renumberChildren hands out consecutive ids around centerId, onLayout
 * puts the child with id k at x = k × width, and scrolling to id × width brings that child into
 * view. Touches drag the scroll position, and on release smoothScrollToId animates to a neighbour.
 * When the Scroller reaches its end, computeScroll moves the child at one end to the other so the
 * target sits in the middle again. dispatchDraw then draws each visible child with drawFace,
 * rotated about the edge it shares with its neighbour.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class CubeWorkspace extends ViewGroup {
	public interface ScrollListener {
		void onScrollFinished();
	}

	private final float maxAngle = 90.0f;

	/**
	 * tan(π/4) is 1, so a drag counts as horizontal only when its vertical change is smaller than
	 * its horizontal change.
	 */
	private final double slopeLimit;

	/**
	 * X坐标值
	 */
	private float touchX;

	/**
	 * Y坐标值
	 */
	private float touchY;

	private ScrollListener listener;

	private Scroller scroller;

	private Matrix matrix;

	private Camera camera;

	private PaintFlagsDrawFilter drawFilter;

	/**
	 * Nonzero once this view has taken the gesture away from its children. It is reset to 0 on up
	 * or cancel.
	 */
	private int touchState = 0;

	private boolean locked = false;

	/**
	 * Left edge of the first child, set in onLayout. It is subtracted from the scroll position so
	 * that face angles are counted from that child.
	 */
	private int baseOffset;

	private int touchSlop;

	private boolean scrolling = false;

	private boolean pendingScroll = false;

	private VelocityTracker velocityTracker;

	private boolean wrapLeft = true;

	private boolean wrapRight = true;

	/**
	 * Id of the middle child. renumberChildren numbers all the other children around it.
	 */
	private int centerId = 100;

	private int initialPage = 3;

	private int pageIndex;

	/**
	 * Set to false after children are reordered, so dispatchDraw falls back to plain drawing until
	 * onLayout places them again.
	 */
	private boolean laidOut;

	private boolean pagingEnabled = true;

	private int targetId = -1;

	/**
	 * Index of the target child, found before the children are reordered, or -1 when there is
	 * none. computeScroll clamps it into pageIndex and then clears it.
	 */
	private int targetIndex = -1;

	public CubeWorkspace(Context context) {
		super(context);
		slopeLimit = Math.tan(Math.PI / 4);
		initView(context);
	}

	public CubeWorkspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		slopeLimit = Math.tan(Math.PI / 4);
		initView(context);
	}

	public CubeWorkspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		slopeLimit = Math.tan(Math.PI / 4);
		initView(context);
	}

	private int pageOffset(int pageIndex, int pageWidth) {
		return baseOffset + pageIndex * pageWidth;
	}

	private void initView(Context context) {
		scroller = new Scroller(context);

		pageIndex = initialPage;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		camera = new Camera();
		matrix = new Matrix();
	}

	/**
	 * Float division by a zero horizontal change gives Infinity or NaN, and both fail the test.
	 */
	private boolean isHorizontalDrag(float x, float y) {
		float deltaX = touchX - x;
		float deltaY = touchY - y;
		double slope = Math.abs(deltaY / deltaX);
		return slope < slopeLimit;
	}

	private int indexOfId(int id) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getId() == id) {
				return i;
			}
		}
		return targetIndex;
	}

	/**
	 * Runs after a scroll to a larger id ends. With 5 children numbered 98 to 102 and a target of
	 * 101, the first child moves to the end and the children are renumbered around 101, giving ids
	 * 99 to 103. The target child is now at index 2 and keeps id 101, so it stays under the
	 * current scroll position.
	 */
	private void shiftFirstToEnd(int id) {
		if (!wrapRight) {
			wrapRight = true;
		}

		pendingScroll = true;
		targetIndex = indexOfId(id);
		pageIndex = findCurrentIndex();
		centerId = id;

		if (wrapLeft) {
			int lastIndex = getChildCount() - 1;
			View firstChild = getChildAt(0);
			removeViewAt(0);
			addView(firstChild, lastIndex);
			renumberChildren();
			laidOut = false;
		}
	}

	/**
	 * Mirror of shiftFirstToEnd for a smaller target id: the last child moves to index 0 before
	 * renumbering.
	 */
	private void shiftLastToStart(int id) {
		if (!wrapLeft) {
			wrapLeft = true;
		}

		pendingScroll = true;
		targetIndex = indexOfId(id);
		pageIndex = findCurrentIndex();
		centerId = id;

		if (wrapRight) {
			int lastIndex = getChildCount() - 1;
			View lastChild = getChildAt(lastIndex);
			removeViewAt(lastIndex);
			addView(lastChild, 0);
			renumberChildren();
			laidOut = false;
		}
	}

	private int findCurrentIndex() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getId() == centerId) {
				return i;
			}
		}
		return pageIndex;
	}

	private int getScrollOffset() {
		return getScrollX() - baseOffset;
	}

	private void notifyScrollFinished() {
		if (listener != null) {
			listener.onScrollFinished();
		}
	}

	/**
	 * Gives child i the id centerId − count/2 + i, so the middle index holds centerId. With 4
	 * children and centerId 100 the ids are 98 to 101.
	 */
	private void renumberChildren() {
		int count = getChildCount();
		int half = count / 2;
		int firstId = centerId - half;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int xId = firstId + i;
			child.setId(xId);
		}
	}

	public void scrollToNext() {
		int currentIndex = findCurrentIndex();
		View view = getChildAt(currentIndex + 1);
		int id = view.getId();
		smoothScrollToId(id);
	}

	/**
	 * Does nothing while an animation is still running. The target scroll position is id × width,
	 * and the duration is twice the distance, so 1080 px takes 2160 ms.
	 */
	public void smoothScrollToId(int id) {
		if (scroller.isFinished()) {
			scrolling = true;
			targetId = id;
			boolean changed = id != centerId;
			View focusedChild = getFocusedChild();
			if (focusedChild != null && changed) {
				focusedChild.clearFocus();
			}

			int offset = getScrollX();
			int targetOffset = id * getWidth();
			int delta = targetOffset - offset;
			if (delta != 0) {
				scroller.startScroll(offset, 0, delta, 0, Math.abs(delta) * 2);
				setPaused(true);
				invalidate();
			}
		}
	}

	/**
	 * Skips faces that lie wholly outside the visible page. A face is turned by (scroll −
	 * baseOffset) × 90 / width − position × 90 degrees. With the scroll resting on child 2, the
	 * angle is 0 for child 2 and ±90 for its neighbours. Half way towards child 3, child 2 is at
	 * 45 and child 3 at −45.
	 */
	public void drawFace(Canvas canvas, int position, long drawingTime) {
		int pageWidth = getWidth();
		int offset = pageOffset(position, pageWidth);
		int scrollOffset = getScrollX();
		if (offset > scrollOffset + pageWidth || offset + pageWidth < scrollOffset) {
			return;
		}

		int delta = getScrollOffset();
		int width = getMeasuredWidth();
		float degrees = delta * (maxAngle / width) - position * maxAngle;
		if (degrees > maxAngle || degrees < -maxAngle) {
			return;
		}

		View child = getChildAt(position);
		// A face lying partly left of the scroll position turns about its right edge, and any
		// other face about its left edge, so neighbouring faces hinge on their shared edge.
		float adjustLeft = offset < scrollOffset ? pageWidth + offset : offset;
		float centerX = adjustLeft;
		float centerY = getHeight() / 2;

		final Camera camera = this.camera;
		final Matrix matrix = this.matrix;

		canvas.save();
		camera.save();
		camera.rotateY(-degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// Translating to the pivot before the rotation and back after it makes the face turn about
		// that edge at mid height, not about the canvas origin.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);

		canvas.concat(matrix);
		drawChild(canvas, child, drawingTime);
		canvas.restore();
	}

	public void setScrollListener(ScrollListener listener) {
		this.listener = listener;
	}

	public void setPaused(boolean locked) {
		this.locked = locked;
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		renumberChildren();
	}

	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
		renumberChildren();
	}

	@Override
	public void addView(View child, LayoutParams params) {
		super.addView(child, params);
		renumberChildren();
	}

	public void scrollToPrevious() {
		int currentIndex = findCurrentIndex();
		View child = getChildAt(currentIndex - 1);
		int xId = child.getId();
		smoothScrollToId(xId);
	}

	public int getCurrentIndex() {
		return findCurrentIndex();
	}

	/**
	 * When the animation reaches its final x during a smoothScrollToId, the children are rotated
	 * so the target becomes the middle one, and then the listener is told.
	 */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			boolean finished = scroller.getCurrX() == scroller.getFinalX();

			if (scrolling && finished) {
				if (targetId > centerId) {
					shiftFirstToEnd(targetId);
				} else if (targetId < centerId) {
					shiftLastToStart(targetId);
				}

				if (pendingScroll && targetIndex != -1) {
					int last = getChildCount() - 1;
					pageIndex = Math.max(0, Math.min(targetIndex, last));
					targetIndex = -1;
				}

				scrolling = false;
				notifyScrollFinished();
			}

			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	public View getCurrentView() {
		return getChildAt(getCurrentIndex());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);

		long drawingTime = getDrawingTime();
		int childCount = getChildCount();
		if (laidOut) {
			for (int i = 0; i < childCount; i++) {
				drawFace(canvas, i, drawingTime);
			}
		} else {
			super.dispatchDraw(canvas);
		}
	}

	public boolean isPagingEnabled() {
		return pagingEnabled;
	}

	/**
	 * Adding half a width before dividing rounds to the nearest page. With width 1000 and scroll
	 * 100600 the result is id 101.
	 */
	public void snapToNearest() {
		int width = getWidth();
		int targetId = (getScrollX() + width / 2) / width;
		smoothScrollToId(targetId);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		if (!isPagingEnabled()) {
			result = false;
		} else {
			final int action = event.getAction();
			if ((2 == action) && (touchState != 0)) {
				result = true;
			} else {
				final float x = event.getX();
				final float y = event.getY();

				switch (action) {
				case 0:
					touchX = x;
					touchY = y;
					touchState = scroller.isFinished() ? 0 : 1;
					break;
				case 2:
					final int xDiff = (int) Math.abs(touchX - x);
					if (xDiff > touchSlop && isHorizontalDrag(x, y)) {
						touchState = 1;
					}
					break;
				case 1:
				case 3:
					touchState = 0;
					break;
				}
				result = (touchState != 0);
			}
		}

		return result;
	}

	/**
	 * Child i is placed at (centerId + i − count/2) × width, which equals its id × width. The view
	 * then scrolls so the centerId child fills it.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.setVisibility(View.VISIBLE);
				int childWidth = child.getMeasuredWidth();
				int half = childCount / 2;
				int left = (centerId + i - half) * childWidth;
				if (i == 0) {
					baseOffset = left;
				}
				child.layout(left, 0, left + childWidth,
						child.getMeasuredHeight());
			}
		}
		scrollTo(centerId * getWidth(), 0);
		invalidate();
		laidOut = true;
	}

	/**
	 * Every child is measured with the workspace's own exact specs, so each face is as large as
	 * the view.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"CubeWorkSpace can only run at EXACTLY mode!");
		}

		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"CubeWorkSpace can only run at EXACTLY mode!");
		}

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Consumes every event while an animation runs. On release, velocity is measured in pixels per
	 * second: above 600 moves to the previous child, below −600 to the next, and anything else
	 * snaps to the nearest page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!scroller.isFinished()) {
			return true;
		}

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}

		velocityTracker.addMovement(event);
		final int action = event.getAction();
		final float x = event.getX();

		switch (action) {
		case 0:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			touchX = x;
			break;
		case 1:
			final VelocityTracker velocity = velocityTracker;
			velocity.computeCurrentVelocity(1000);

			int speed = (int) velocity.getXVelocity();
			if (speed > 600) {
				View child = getChildAt(findCurrentIndex() - 1);
				int childId = child.getId();
				smoothScrollToId(childId);
			} else if (speed < -600) {
				View child = getChildAt(findCurrentIndex() + 1);
				int xId = child.getId();
				smoothScrollToId(xId);
			} else {
				snapToNearest();
			}

			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			touchState = 0;
			break;
		case 2:
			final int delta = (int) (touchX - x);
			touchX = x;
			scrollBy(delta, 0);
			break;
		case 3:
			snapToNearest();
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			touchState = 0;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
		renumberChildren();
	}

	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		renumberChildren();
	}
}
