/*
 * Horizontal pager that lays its children side by side and scrolls between them with a Scroller. A
 * horizontal drag claimed by onInterceptTouchEvent moves the scroll with the finger, and release
 * snaps to the nearest page. computeScroll then drives the animation until finishPageChange moves
 * currentId to the target and notifies the listener. currentId serves as a page index in the
 * scroll arithmetic and as a child id in indexOfCurrent.
 */
package com.evteria.sms.pop;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class PopupViewFlipper extends ViewGroup {

	public interface OnPageChangeListener {
		public void onScrollFinished();
		public void onPageChanged(int index, int width);
	}

	protected Context context;
	private float touchX;
	private float touchY;
	private Scroller scroller;
	protected int currentId = 0;
	/**
	 * -1 differs from any page index, so the first layout always scrolls to currentId.
	 */
	protected int layoutId = -1;

	/**
	 * Page chosen by scrollToIndex, applied once the animation reaches its final x.
	 */
	protected int targetIndex = -1;
	private int lastIndex;
	/**
	 * -1 while no page change is in progress; it is set and cleared within finishPageChange.
	 */
	private int pendingIndex = -1;
	private int initialIndex = 0;
	private boolean animating = false;
	private boolean changed = false;

	private int touchState = TOUCH_STATE_REST;
	private int touchSlop;
	private int dragThreshold; // if drag bigger than this, treat as a scroll

	// Indicates the touch gesture is a scroll.
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int TOUCH_STATE_REST = 0;

	protected int childWidth;

	protected boolean circular;

	protected OnPageChangeListener listener;

	protected PopView.OnPopClickListener popListener;

	private boolean prevEnabled = true;
	private boolean nextEnabled = true;

	public PopupViewFlipper(Context context, boolean circular, PopView.OnPopClickListener popListener) {
		super(context);

		this.circular = circular;
		this.popListener = popListener;

		initFlipper(context);
	}

	/**
	 * Falls back to lastIndex when no child carries currentId as its id.
	 */
	private int indexOfCurrent() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() == currentId) {
				return i;
			}
		}
		return lastIndex;
	}

	private int indexOfId(int id) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() == id) {
				return i;
			}
		}
		return pendingIndex;
	}

	/**
	 * Fixed 200 ms scroll; for example, id 2 with width 480 targets x 960.
	 */
	private void startScrollTo(int id, int width) {
		// Perform the scrolled smoothly
		if (getFocusedChild() != null && id != currentId) {
			getFocusedChild().clearFocus();
		}

		final int newX = id * width;
		int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 200);
		invalidate();
	}

	private void snapToPage() {
		int screenWidth = getWidth();
		// Rounds to the nearest page: at width 480 a scroll of 700 gives (700+240)/480 = 1, while
		// 730 gives 2.
		int newIdx = (getScrollX() + (screenWidth / 2)) / screenWidth;
		scrollToIndex(newIdx);
	}

	private void scrollToIndex(int index) {
		// Ignored while a scroll is still running; the duration is 2 ms per pixel, so 240 px takes
		// 480 ms.
		if (scroller.isFinished()) {
			animating = true;
			targetIndex = index;
			boolean dir = index != currentId;
			View focusedView = getFocusedChild();
			if (focusedView != null && dir) {
				focusedView.clearFocus();
			}

			int curX = getScrollX();
			final int newX = index * getWidth();
			int delta = newX - curX;
			scroller.startScroll(curX, 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
	}

	private void advanceTo(int id) {
		if (!prevEnabled)
			prevEnabled = true;

		changed = true;
		pendingIndex = indexOfId(id);
		// lastIndex must be read before currentId is replaced, because indexOfCurrent looks up
		// currentId.
		lastIndex = indexOfCurrent();
		currentId = id;
		if (nextEnabled)
			invalidate();
	}

	private void retreatTo(int id) {
		if (!nextEnabled)
			nextEnabled = true;

		changed = true;
		pendingIndex = indexOfId(id);
		lastIndex = indexOfCurrent();
		currentId = id;
		if (prevEnabled)
			invalidate();
	}

	protected void initFlipper(Context context) {
		this.context = context;

		scroller = new Scroller(getContext());
		lastIndex = initialIndex;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// Two thirds of the touch slop, so a slop of 24 px gives 16 px.
		dragThreshold = touchSlop * 2 / 3;
	}

	public void setListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	protected void notifyPageChanged(boolean finished) {
		if (listener != null) {
			listener.onPageChanged(currentId, childWidth);
			if (finished) {
				listener.onScrollFinished();
			}
		}
	}

	@Override
	public void computeScroll() {
		// Called while drawing; each step scrolls to the current x and requests another frame
		// until the scroller finishes.
		if (scroller.computeScrollOffset()) {
			if (animating) {
				// The page change is committed on the frame where x reaches its end point.
				if (scroller.getCurrX() == scroller.getFinalX()) {
					finishPageChange();
				}
			}

			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/** Moves currentId to targetIndex, tells the listeners once and ends the animation. */
	private void finishPageChange() {
		if (targetIndex > currentId) {
			advanceTo(targetIndex);
		} else if (targetIndex < currentId) {
			retreatTo(targetIndex);
		}

		// When the snap returns to the same page, neither branch runs, pendingIndex stays -1 and
		// no listener call is made.
		if (changed && pendingIndex != -1) {
			lastIndex = pendingIndex;
			pendingIndex = -1;
			notifyPageChanged(true);
		}

		animating = false;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// Draws only the outgoing and incoming pages when pendingIndex marks a valid neighbour of
		// lastIndex; otherwise every child is drawn.
		if (pendingIndex == -1 && touchState != TOUCH_STATE_SCROLLING) {
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				drawChild(canvas, getChildAt(i), getDrawingTime());
			}
		} else {
			long drawingTime = getDrawingTime();
			if (pendingIndex >= 0 && pendingIndex < getChildCount() && Math.abs(lastIndex - pendingIndex) == 1) {
				drawChild(canvas, getChildAt(lastIndex), drawingTime);
				drawChild(canvas, getChildAt(pendingIndex), drawingTime);
			} else {
				int count = getChildCount();
				for (int i = 0; i < count; i++) {
					drawChild(canvas, getChildAt(i), drawingTime);
				}
			}
		}
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// Arrow-key focus moves one page within bounds; at either end the default handling
		// applies.
		if (direction == View.FOCUS_LEFT) {
			if (indexOfCurrent() > 0) {
				scrollToIndex(indexOfCurrent() - 1);
				return true;
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (indexOfCurrent() < getChildCount() - 1) {
				scrollToIndex(indexOfCurrent() + 1);
				return true;
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Once a scroll has started, the rest of the move events are taken.
		if ((action == MotionEvent.ACTION_MOVE) && (touchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchX = x;
			touchY = y;
			// A touch that lands during a running scroll is claimed at once.
			touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - touchX);
			final int yDiff = (int) Math.abs(y - touchY);

			// Horizontal wins only past the threshold and at no less than twice the vertical
			// distance: with threshold 16, dx 30 and dy 10 start a scroll, but dx 30 and dy 20 do
			// not. Vertical moves leave the gesture to the children.
			boolean xMoved = xDiff > dragThreshold && xDiff >= yDiff * 2;
			boolean yMoved = yDiff > dragThreshold;
			if (xMoved || yMoved) {
				if (xMoved) {
					touchState = TOUCH_STATE_SCROLLING;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			break;
		}
		return touchState != TOUCH_STATE_REST;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are laid out on every pass. The scroll is reset only when currentId differs
		// from the last laid-out id or the size changed. The initial -1 forces the first pass.
		int left = 0;
		int w = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				w = childView.getMeasuredWidth();
				childView.layout(left, 0, left + w, childView.getMeasuredHeight());
				left += w;
			}
		}
		// w is now the last visible child's width, and it serves as the page width.
		if (changed || layoutId != currentId) {
			startScrollTo(currentId, w);
			layoutId = currentId;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Each child gets the flipper's own specs, so every page is as large as the flipper.
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Touching mid-animation stops the scroll where it is and commits the page change at
			// once, so currentId stays in step with the scroll.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
				if (animating) {
					scrollTo(scroller.getCurrX(), scroller.getCurrY());
					finishPageChange();
				}
			}
			touchX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_STATE_SCROLLING) {
				if (!animating) {
					final int xDiff = (int) (touchX - x);
					touchX = x;
					if (xDiff < 0) {
						// panning backward
						if (prevEnabled && getScrollX() > 0) {
							// Clamped at x 0: with scrollX 10 and a drag of -25, the move is -10.
							final int movement = Math.max(getScrollX() * -1, xDiff);
							scrollBy(movement, 0);
						}
					} else if (xDiff > 0) {
						// panning forward
						View currentView = getChildAt(getChildCount() - 1);
						// Distance left before the last child's right edge meets this view's right
						// edge; forward drags stop there.
						final int rightEdge = currentView.getRight() - getScrollX() - getWidth();
						if (rightEdge > 0 && nextEnabled) {
							final int movement = Math.min(rightEdge, xDiff);
							scrollBy(movement, 0);
						}
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (touchState == TOUCH_STATE_SCROLLING) {
				snapToPage();
			}
			touchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			break;
		}

		// Always consumes the event so the rest of the gesture keeps arriving here.
		return true;
	}

}
