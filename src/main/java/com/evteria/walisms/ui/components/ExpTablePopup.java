/*
 * Builds a drop-down popup that holds one or more pages of ExpTable grids in a ViewFlipper, plus
 * an ExpProgress dot row when there is more than one page. The constructor sizes the pages from
 * screen density, creates the tables and the popup window, and wires touch forwarding to the
 * gesture detector. Horizontal flings then go through FlingListener, which releases any preview on
 * the current table, flips the page and updates currentPage and the dots. setPage does the same
 * for callers, one step at a time.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import unnamed.ResourceConfig;

public class ExpTablePopup {

	private PopupWindow popup;
	private ResourceConfig resources;
	private Context context;
	private ViewFlipper flipper;
	/**
	 * currentPage starts at 0 and afterwards always copies the page of the table the flipper
	 * shows.
	 */
	private int pageCount, currentPage;
	private Animation slideLeftIn, slideLeftOut;
	private Animation slideRightIn, slideRightOut;
	private float density;
	/**
	 * Package-visible so the touch forwarder can feed it events.
	 */
	GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;
	private LinearLayout container;
	private ExpProgress progress;
	private int rowCount;
	/**
	 * Static, so every popup instance shares this value.
	 */
	private static int popupHeight;

	public ExpTablePopup(Context ctx) {
		this.context = ctx;
		this.density = ctx.getResources().getDisplayMetrics().density;
		this.resources = ResourceConfig.getInstance(ctx.getApplicationContext());
		// Denser screens get 9 rows of 3 cells, others 7 rows.
		if (density >= 1.0f)
			this.rowCount = 9;
		else
			this.rowCount = 7;
		int nrOfCells = 3 * rowCount;
		int sumDetail = 27;
		// Ceiling division: at 27 cells per page, 27 cells make one page; at 21 per page, 27/21 is
		// 1 with 6 left over, so there are two pages.
		this.pageCount = sumDetail / nrOfCells;
		this.pageCount = sumDetail % nrOfCells > 0 ? ++pageCount : pageCount;

		container = new LinearLayout(ctx);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		// initViews must run after pageCount is set, because it creates the touch forwarder only
		// when there are several pages.
		initViews(ctx);
		ExpTable expTable = null;
		
		for (int i = 0; i < this.pageCount; i++) {
			expTable = new ExpTable(ctx, i, nrOfCells, sumDetail, 3,
					this.pageCount);
			this.flipper.addView(expTable, -1, expTable.getTotalWidth());
		}
		
		container.addView(flipper, -1, -2);
		
		// The popup height follows the last table's total width, and 20 extra pixels leave room
		// for the progress dots.
		popupHeight = expTable.getTotalWidth();
			
		if (this.pageCount > 1)
			popupHeight += 20;
		this.popup = new PopupWindow(container, -1, popupHeight);
		this.popup.setAnimationStyle(0);
		this.popup.setBackgroundDrawable(resources.getDrawable("shape_exp_bg"));
		this.popup.setFocusable(true);

		// With a single page touchListener is still null, so the tables get no gesture forwarding.
		for (int k = 0; k < flipper.getChildCount(); k++) {
			flipper.getChildAt(k).setOnTouchListener(touchListener);
		}
		
		if (this.pageCount > 1) {
			progress = new ExpProgress(ctx, this.pageCount);
			container.addView(progress, -1, -1);
		} 
	}

	private void initViews(Context ctx) {

		this.slideLeftIn = AnimationUtils.loadAnimation(context,
				resources.getAnimId("slide_left_in"));
		this.slideLeftOut = AnimationUtils.loadAnimation(context,
				resources.getAnimId("slide_left_out"));
		this.slideRightIn = AnimationUtils.loadAnimation(context,
				resources.getAnimId("slide_right_in"));
		this.slideRightOut = AnimationUtils.loadAnimation(context,
				resources.getAnimId("slide_right_out"));
					
		this.flipper = new ViewFlipper(context);
		this.flipper.setFocusable(true);
		this.gestureDetector = new GestureDetector(new FlingListener());
		if (this.pageCount > 1) 
			this.touchListener = new TouchForwarder(this);
		
	}

	public void dismiss() {

		if (this.popup != null && this.popup.isShowing())
			this.popup.dismiss();
	}

	/**
	 * Moves one page toward the requested page per call rather than jumping to it, then takes
	 * currentPage from the table now shown.
	 */
	public void setPage(int page) {
		
		if(currentPage != page) {
			if(page > currentPage) {

				((ExpTable)this.flipper.getCurrentView()).releasePreview();
				this.flipper.showNext();
				this.currentPage = ((ExpTable) this.flipper.getCurrentView())
					.getPage();
				
				if(progress != null) {
					progress.setCurrentDot(this.currentPage);
				}
				
				
				
			} else if(page < currentPage){
				((ExpTable) this.flipper.getCurrentView()).releasePreview();
				this.flipper.showPrevious();
				this.currentPage = ((ExpTable) this.flipper.getCurrentView())
						.getPage();

				if (progress != null) {
					progress.setCurrentDot(this.currentPage);
				}

			}
		}
	}
	public void show(View anchor) {

		if (this.popup != null && !this.popup.isShowing())
			this.popup.showAsDropDown(anchor);
	}

	public ExpTable getTable(int index) {
		return (ExpTable) this.flipper.getChildAt(index);
	}

	public boolean isShowing() {

		return (this.popup == null) ? false : this.popup.isShowing();
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getCurrentPage() {
		return this.currentPage;
	}

	class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {

			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				final float distance = 120;
				final float VELOCITY_THRESHOLD = 200;

				// Flings that drift more than 250 pixels vertically are ignored.
				if (Math.abs(e1.getY() - e2.getY()) > 250) {
					return false;
				}

				// A leftward swipe longer than 120 pixels and faster than 200 per second shows the
				// next page, and a matching rightward swipe shows the previous one. In both cases
				// the outgoing table's preview is released before the flip so it does not stay
				// over the new page.
				if (e1.getX() - e2.getX() > distance
						&& Math.abs(velocityX) > VELOCITY_THRESHOLD) {
					flipper.setInAnimation(slideLeftIn);
					flipper.setOutAnimation(slideLeftOut);
					((ExpTable) flipper.getCurrentView()).releasePreview();
					flipper.showNext();
					currentPage = ((ExpTable) flipper.getCurrentView())
							.getPage();
					if (progress != null)
						progress.setCurrentDot(currentPage);

				} else if (e2.getX() - e1.getX() > distance
						&& Math.abs(velocityX) > VELOCITY_THRESHOLD) {
					flipper.setInAnimation(slideRightIn);
					flipper.setOutAnimation(slideRightOut);
					((ExpTable) flipper.getCurrentView()).releasePreview();
					flipper.showPrevious();
					currentPage = ((ExpTable) flipper.getCurrentView())
							.getPage();
					if (progress != null)
						progress.setCurrentDot(currentPage);

				}
			} catch (Exception e) {

			}
			// Returning false leaves the event unconsumed.
			return false;
		}
	}
}
