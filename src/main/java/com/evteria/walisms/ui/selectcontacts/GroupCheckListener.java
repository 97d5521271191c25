/*
 * Toggles one child contact in a ContactGroupActivity group list and keeps the group's own
 * selection in step. Selection lives in the adapter: selectedNumbers maps each number to its name,
 * and selectedGroupIds holds the ids of fully chosen groups. After flipping the number and its
 * check drawable, the listener sends message 149 to the activity's handler so the bottom bar can
 * update. It then scans the group's child cursors to add or drop the group id and refresh the
 * adapter.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.database.Cursor;
import android.view.View;

/**
 * 组选点击事件
 */
class GroupCheckListener implements View.OnClickListener
{
    final ContactGroupActivity.GroupAdapter owner;

    GroupCheckListener(ContactGroupActivity.GroupAdapter owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        ContactGroupActivity.ChildViewHolder holder = (ContactGroupActivity.ChildViewHolder) v.getTag();
        // Views without a ChildViewHolder tag are ignored.
        if(null == holder)
        {
            return;
        }

        String phone = holder.number;
        boolean checked = false;
        // Keys are numbers, so children sharing one number share one selection state.
        if(owner.selectedNumbers.containsKey(phone))
        {
            owner.selectedNumbers.remove(phone);
            holder.checkView.setBackgroundDrawable(owner.activity.uncheckedDrawable);
        }
        else
        {
            checked = true;
            owner.selectedNumbers.put(phone, holder.name);
            holder.checkView.setBackgroundDrawable(owner.activity.checkedDrawable);
        }

        if(null != owner.activity.handler)
        {
            owner.activity.handler.sendEmptyMessage(149);
        }

        boolean allChecked = true;
        int groupPosition = holder.position;
        int count = owner.getChildrenCount(groupPosition);
        if(checked)
        {
            // Reads child cursor column 2, compared here as the number, and stops at the first
            // unselected child; the group's id is taken from group cursor column 0 only when every
            // child is selected.
            for (int i = 0; i < count; i++)
            {
                Cursor cursor = owner.getChild(groupPosition, i);
                phone = cursor.getString(2);
                if(!owner.selectedNumbers.containsKey(phone))
                {
                    allChecked = false;
                    break;
                }
            }

            if(allChecked)
            {
                Cursor cursor = owner.getGroup(holder.position);
                owner.selectedGroupIds.add(Long.valueOf(cursor.getLong(0)));
                owner.notifyDataSetChanged(false);
            }
        }
        else
        {
            // 取消选择后，若组内有未选中的联系人，则取消组的选中
            allChecked = false;
            for (int i = 0; i < count; i++)
            {
                Cursor cursor = owner.getChild(groupPosition, i);
                phone = cursor.getString(2);
                if(!owner.selectedNumbers.containsKey(phone))
                {
                    // In this branch the flag means some child is unselected; once one is found,
                    // the group's id is removed and the list refreshed.
                    allChecked = true;
                    break;
                }
            }

            if(allChecked)
            {
                Cursor cursor = owner.getGroup(holder.position);
                owner.selectedGroupIds.remove(Long.valueOf(cursor.getLong(0)));
                owner.notifyDataSetChanged(false);
            }
        }
    }
}
