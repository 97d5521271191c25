/*
 * Caches one contact row's label, value and icon views along with the name and number shown in it.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 联系人视图持有器
 */
class ContactViewHolder
{
    public TextView labelView;

    public TextView valueView;

    public ImageView iconView;

    public String displayName;

    public String number;
}
