package com.evteria.walisms.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;

import unnamed.DrawableCache;
import unnamed.ThemeManager;

/**
 * Base of the settings lists: the label colour and the row arrow follow the style (0 to 2
 * built in, 3 the installed theme).
 */
public abstract class BaseItemAdapter extends BaseAdapter {
	protected Context context;
	protected int style;
	protected int textColor;
	protected Drawable iconDrawable;

	/**
	 * Takes a new style and reloads the colour and the arrow for it.
	 */
	public void applyStyle(int style) {
		this.style = style;
		loadColors();
		loadDrawables();
		notifyDataSetChanged();
	}

	protected void loadColors() {
		Resources resources = context.getResources();
		switch (style) {
		case 0:
			textColor = resources.getColor(2131230738);
			break;
		case 1:
			textColor = resources.getColor(2131230763);
			break;
		case 2:
			textColor = resources.getColor(2131230795);
			break;
		case 3:
			textColor = ThemeManager.getInstance(context).getColor("settings_item");
			break;
		default:
			textColor = Color.BLACK;
			break;
		}
	}

	protected void loadDrawables() {
		DrawableCache cache = DrawableCache.getInstance();
		switch (style) {
		case 0:
			iconDrawable = cache.getDrawable(context, 2130837539);
			break;
		case 1:
			iconDrawable = cache.getDrawable(context, 2130837540);
			break;
		case 2:
			iconDrawable = cache.getDrawable(context, 2130837538);
			break;
		case 3:
			iconDrawable = ThemeManager.getInstance(context).getDrawable("arrow");
			break;
		default:
			iconDrawable = null;
			break;
		}
	}
}
