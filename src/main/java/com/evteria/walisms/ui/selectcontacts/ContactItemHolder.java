/*
 * Adds a text view, a row id and a list position to the views cached by ContactViewHolder.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.widget.TextView;

/**
 * 联系人列表视图持有器
 */
class ContactItemHolder extends ContactViewHolder
{
    public TextView textView;

    public long id;

    public int position;
}
