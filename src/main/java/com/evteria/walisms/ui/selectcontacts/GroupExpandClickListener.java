/*
 * Handles a tap on a group's check image. When that group has any numbers, it puts the count and
 * the numbers and names lists into an Intent and passes it to the parent
 * SelectContactTabActivity's returnResult; for a null or empty group it calls the parent's
 * applyStyle instead. The group position is fixed when the listener is built, and the activity
 * must be hosted under a SelectContactTabActivity parent for either call to work.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

/**
 * 组选择点击监听，返回组内的号码和姓名
 */
class GroupExpandClickListener implements View.OnClickListener
{
    final SmsGroupContactActivity.GroupAdapter owner;

    final int groupPosition;

    GroupExpandClickListener(
            SmsGroupContactActivity.GroupAdapter owner, int groupPosition)
    {
        this.owner = owner;
        this.groupPosition = groupPosition;
    }

    @Override
    public void onClick(View v)
    {
        SmsGroupContactActivity.GroupData data = owner.activity.groups.get(groupPosition);
        if(null != data)
        {
            ArrayList<String> numbers = data.numbers;

            int counts = numbers.size();
            if(counts > 0)
            {
                Intent intent = new Intent();
                intent.putExtra("cn.com.evteria.walisms.counts", counts);

                intent.putStringArrayListExtra(("cn.com.evteria.walisms.ui.SelectContactTabActivity.numbers"), numbers);
                intent.putStringArrayListExtra(("cn.com.evteria.walisms.ui.SelectContactTabActivity.names"), data.names);
                // 返回结果
                ((SelectContactTabActivity) owner.activity.getParent()).returnResult(intent);

                return;
            }
        }

        ((SelectContactTabActivity) owner.activity.getParent()).applyStyle();
    }
}
