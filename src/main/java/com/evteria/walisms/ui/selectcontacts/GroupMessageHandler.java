/*
 * Keeps ContactGroupActivity's bottom bar in step with the selection. Message 149, sent by
 * GroupCheckListener after each toggle, calls setOkState with true when no numbers are selected
 * and false otherwise, always with the same two colours. Nothing happens while the adapter is
 * null, and other codes are ignored.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.os.Handler;
import android.os.Message;

/**
 * 联系人组界面消息处理器
 */
class GroupMessageHandler extends Handler
{
    final ContactGroupActivity activity;
    GroupMessageHandler(ContactGroupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            // 选中联系人总数改变
            case 149:
            {
                if(null != activity.adapter)
                {
                    // 无联系人被选中时
                    if(activity.adapter.getSelectedNumbers().isEmpty())
                    {
                        activity.bottomBar.setOkState(true, 0xFF888888, activity.buttonColor);
                    }
                    else
                    {
                        activity.bottomBar.setOkState(false, 0xFF888888, activity.buttonColor);
                    }
                }

                break;
            }

            default:
                break;
        }
    }
}
