/*
 * Reloads SmsGroupContactActivity's group data on the thread that runs it, invalidating the
 * adapter before loadGroups rewrites groups and groupTitles, then notifying it of the change.
 */
package com.evteria.walisms.ui.selectcontacts;

/**
 * 刷新任务,用于更新组短信显示
 */
class RefreshTask implements Runnable
{
    final SmsGroupContactActivity activity;

    RefreshTask(SmsGroupContactActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.adapter.notifyDataSetInvalidated();
        activity.loadGroups();
        activity.adapter.notifyDataSetChanged();
    }
}
