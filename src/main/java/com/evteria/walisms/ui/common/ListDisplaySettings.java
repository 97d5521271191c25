package com.evteria.walisms.ui.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

/**
 * What SmsListAdapter and ListColors ask the screen that shows the list: the row's name, the
 * selection, and the display preferences.
 */
public interface ListDisplaySettings {
	String getNameFromCursor(Cursor cursor);

	boolean isSelected(long id);

	void clearSelection();

	Drawable getUncheckDrawable();

	Drawable getCheckedDrawable();

	int getFontSize();

	boolean isShowArea();

	Context getAppContext();

	boolean isGroupSms();

	boolean isContactPhoto();

	boolean isUseFont();

	boolean isUseTextColor();

	boolean isIphoneEmoji();
}
