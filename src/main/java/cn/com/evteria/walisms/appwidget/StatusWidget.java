/*
 * Widget provider that shows an unread-count icon drawn by NotificationHelper, with a fixed label,
 * and opens SmsActivity when the icon is tapped. A STATUS_CHANGED broadcast carrying unread_count
 * redraws every instance with that count. onUpdate redraws the given ids with a count of 0, so a
 * regular update does not keep the last broadcast number.
 */
package cn.com.evteria.walisms.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import cn.com.evteria.walisms.SmsActivity;
import cn.com.evteria.walisms.service.NotificationHelper;

public class StatusWidget extends AppWidgetProvider
{

    private RemoteViews createRemoteViews(Context context, int i)
    {
        RemoteViews remoteviews = new RemoteViews(context.getPackageName(), 0x7f030005);
        // The icon bitmap is rebuilt from the count on each update. For example, a broadcast with
        // unread_count 3 gives an icon made for 3.
        remoteviews.setImageViewBitmap(0x7f0d001d, NotificationHelper.createUnreadIcon(context, i));
        remoteviews.setTextViewText(0x7f0d001e, context.getResources().getText(0x7f0a0012));
        Intent intent = new Intent(context, SmsActivity.class);
        intent.addFlags(0x30000000);
        remoteviews.setOnClickPendingIntent(0x7f0d001d, PendingIntent.getActivity(context, 0, intent, 0));
        return remoteviews;
    }

    private void updateWidgets(Context context, AppWidgetManager appwidgetmanager, int ai[], int i)
    {
        appwidgetmanager.updateAppWidget(ai, createRemoteViews(context, i));
    }

    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if("cn.com.evteria.walisms.appwidget.intent.action.STATUS_CHANGED".equals(intent.getAction()))
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                // A bundle without the count key yields 0. A broadcast with no extras at all is
                // ignored.
                int i = bundle.getInt("cn.com.evteria.walisms.appwidget.statuswidget.unread_count", 0);
                AppWidgetManager appwidgetmanager = AppWidgetManager.getInstance(context);
                updateWidgets(context, appwidgetmanager, appwidgetmanager.getAppWidgetIds(new ComponentName(context, StatusWidget.class)), i);
            }
        }
    }

    public void onUpdate(Context context, AppWidgetManager appwidgetmanager, int ai[])
    {
        super.onUpdate(context, appwidgetmanager, ai);
        updateWidgets(context, appwidgetmanager, ai, 0);
    }
}
