/*
 * A horizontal tab bar view whose constructor reads the screen width from the hosting Activity,
 * sets a background drawable found by name through ResourceConfig, and turns 60, 16 and 12 dp into
 * pixels using the display density. Its inner Menu is one tab item whose selected state switches
 * an indicator view on or off and swaps its background drawable.
 */
package com.evteria.walisms.recommend;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import unnamed.ResourceConfig;

final class CommendTab extends LinearLayout {

	public class Menu extends LinearLayout {
		
		private ResourceConfig resolver;
		
		public View indicator;

		public boolean selected;

		protected Menu() {
			super(null);
			// Reads the enclosing tab's context, so a Menu can only be created through a
			// CommendTab instance.
			resolver = ResourceConfig.getInstance(CommendTab.this.context.getApplicationContext());
		}

		@Override
		public boolean isSelected() {
			return selected;
		}

		@Override
		public void setSelected(boolean selected) {
			// indicator must be assigned before the first call, because both branches change its
			// visibility.
			this.selected = selected;
			if (!selected) {
				indicator.setVisibility(View.INVISIBLE);
				setBackgroundResource(resolver.getDrawableId("selector_com_menu"));
			} else {
				indicator.setVisibility(View.VISIBLE);
				setBackgroundResource(resolver.getDrawableId("shape_com_menu_pressed"));
			}
		}
	}

	/**
	 * Tab的高度
	 */
	private int tabHeight;

	private Context context;
	
	private float density;
	
	/**
	 * 大间距
	 */
	private int largePadding = 16 ;

	/**
	 * 小间距
	 */
	private int smallPadding = 12;

	
	private int screenWidth;
	
	public CommendTab(Context context) {
		super(context);
		this.context = context;
		// The cast requires an Activity context; any other context throws ClassCastException.
		screenWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		setBackgroundResource(ResourceConfig.getInstance(this.context.getApplicationContext()).getDrawableId("commend_tab"));
		density = getResources().getDisplayMetrics().density;
		// Example: at density 2.0, tabHeight is 120 px, largePadding 32 and smallPadding 24; the
		// int casts drop any fraction.
		tabHeight = (int)(60 * density);
		largePadding = (int)(16 * density);
		smallPadding = (int)(12 * density);
		
	}
}
