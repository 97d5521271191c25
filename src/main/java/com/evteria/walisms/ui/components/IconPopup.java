/*
 * Shows an icon in a small floating window placed above a given screen point. The constructor
 * wraps a 40dp icon in a container with the dialog background. show can swap the icon, then adds
 * the container as a 60dp-square toast-type window and keeps the WindowManager. hide removes the
 * container and clears that reference, so a non-null windowManager means the popup is on screen.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import unnamed.ResourceConfig;

public class IconPopup {

	private Context context;
	private WindowManager windowManager;
	private LinearLayout container;
	private ImageView iconView;
	private final float density;

	public IconPopup(Context context, Drawable icon) {
		this.context = context;
		container = new LinearLayout(context);
		container.setGravity(Gravity.CENTER);
		container.setBackgroundResource(ResourceConfig.getInstance(this.context.getApplicationContext()).getDrawableId("shape_dialog_bg"));

		LinearLayout content = new LinearLayout(this.context);
		content.setGravity(Gravity.CENTER);

		iconView = new ImageView(context);
		iconView.setImageDrawable(icon);

		density = context.getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density));
		content.addView(iconView, pa);
		container.addView(content);
	}

	public void hide() {
		if (windowManager != null) {
			windowManager.removeView(container);
			windowManager = null;
		}
	}

	public void show(Drawable drawable, int w, int h) {
		if (drawable != null) iconView.setImageDrawable(drawable);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		params.type = WindowManager.LayoutParams.TYPE_TOAST;
		params.format = PixelFormat.RGBA_8888;
		int wh = (int) (60 * density);
		params.width = wh;
		params.height = wh;
		// Subtracting half the screen size turns the screen point into an offset from the screen
		// centre, and y also lifts the popup by its own height plus 25dp; e.g. density 2, screen
		// height 1920, h 1000 gives y = 1000 - 120 - 960 - 50 = -130.
		params.x = w - screenWidth / 2;
		params.y = h - wh - screenHeight / 2 - (int) (25f * density);
		windowManager.addView(container, params);
	}

}
