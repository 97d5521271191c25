/*
 * Home screen widget provider that builds one RemoteViews layout. Its buttons launch the app's
 * main, compose, theme, settings and search activities, and a further button broadcasts TTS_CLICK.
 * The provider also receives that broadcast: it reads tts_switch, redraws all its instances with
 * the flipped state, shows a toast and saves the new value. A TTS_STATUS_CHANGE broadcast redraws
 * the instances to the state in its extra without touching the preference. onUpdate draws from the
 * stored preference.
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
import android.widget.Toast;

import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.walisms.SmsActivity;

import com.evteria.walisms.search.SearchMethodActivity;
import com.evteria.walisms.settings.QSettingsActivity;
import com.evteria.walisms.theme.ThemeTabActivity;
import com.evteria.walisms.ui.PreferenceStore;

public class ShortcutWidget extends AppWidgetProvider
{

    /**
     * flag only chooses which of two images the TTS button shows; the rest of the layout is the
     * same on every call.
     */
    private static RemoteViews createRemoteViews(Context context, boolean flag)
    {
        RemoteViews remoteviews = new RemoteViews(context.getPackageName(), 0x7f030004);
        Intent intent = new Intent(context, SmsActivity.class);
        intent.addFlags(0x20020000);
        // Every PendingIntent here uses request code 0 and flags 0, so each one differs from the
        // others by its intent's target.
        remoteviews.setOnClickPendingIntent(0x7f0d0012, PendingIntent.getActivity(context, 0, intent, 0));
        Intent intent1 = new Intent(context, ComposeMessageActivity.class);
        intent1.addFlags(0x30020000);
        intent1.putExtra("cn.com.evteria.walisms.internal", false);
        remoteviews.setOnClickPendingIntent(0x7f0d0014, PendingIntent.getActivity(context, 0, intent1, 0));
        Intent intent2 = new Intent(context, ThemeTabActivity.class);
        intent2.addFlags(0x30020000);
        remoteviews.setOnClickPendingIntent(0x7f0d0016, PendingIntent.getActivity(context, 0, intent2, 0));
        Intent intent3 = new Intent(context, QSettingsActivity.class);
        intent3.addFlags(0x30020000);
        remoteviews.setOnClickPendingIntent(0x7f0d0018, PendingIntent.getActivity(context, 0, intent3, 0));
        Intent intent4 = new Intent(context, SearchMethodActivity.class);
        intent4.addFlags(0x30020000);
        remoteviews.setOnClickPendingIntent(0x7f0d001a, PendingIntent.getActivity(context, 0, intent4, 0));
        if(flag)
            remoteviews.setImageViewResource(0x7f0d001c, 0x7f02012f);
        else
            remoteviews.setImageViewResource(0x7f0d001c, 0x7f02012e);
        // The TTS button sends a broadcast instead of opening an activity; onReceive below handles
        // it.
        remoteviews.setOnClickPendingIntent(0x7f0d001c, PendingIntent.getBroadcast(context, 0, new Intent("cn.com.evteria.walisms.appwidget.TTS_CLICK"), 0));
        return remoteviews;
    }

    private void updateWidgets(Context context, AppWidgetManager appwidgetmanager, int ai[], boolean flag)
    {
        appwidgetmanager.updateAppWidget(ai, createRemoteViews(context, flag));
    }

    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        String s = intent.getAction();
        // Action names are compared ignoring case.
        if("cn.com.evteria.walisms.appwidget.TTS_STATUS_CHANGE".equalsIgnoreCase(s))
        {
            Bundle bundle1 = intent.getExtras();
            // Without extras nothing is redrawn. The state comes only from the tts_state extra,
            // which defaults to false.
            if(bundle1 != null)
            {
                boolean flag1 = bundle1.getBoolean("cn.com.evteria.walisms.appwidget.tts_state", false);
                AppWidgetManager appwidgetmanager1 = AppWidgetManager.getInstance(context);
                // Looks up every instance of this provider, since the broadcast carries no widget
                // ids.
                updateWidgets(context, appwidgetmanager1, appwidgetmanager1.getAppWidgetIds(new ComponentName(context, ShortcutWidget.class)), flag1);
            }
        } else
        if("cn.com.evteria.walisms.appwidget.TTS_CLICK".equalsIgnoreCase(s))
        {
            PreferenceStore preferencestore = PreferenceStore.getInstance(context.getApplicationContext());
            boolean flag = preferencestore.getBoolean("tts_switch", false);
            AppWidgetManager appwidgetmanager = AppWidgetManager.getInstance(context);
            // Draws the toggled state before it is saved. For example, when tts_switch was false,
            // the instances show the first image and the first toast appears.
            updateWidgets(context, appwidgetmanager, appwidgetmanager.getAppWidgetIds(new ComponentName(context, ShortcutWidget.class)), !flag);
            if(!flag)
                Toast.makeText(context.getApplicationContext(), 0x7f0a01e1, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context.getApplicationContext(), 0x7f0a01e2, Toast.LENGTH_SHORT).show();
            // Stores the toggled value as the text "true" or "false"; for example, a stored false
            // becomes "true". save then persists the change.
            preferencestore.putString("tts_switch", (new StringBuilder()).append("").append(!flag).toString());
            preferencestore.save();
        }
    }

    public void onUpdate(Context context, AppWidgetManager appwidgetmanager, int ai[])
    {
        super.onUpdate(context, appwidgetmanager, ai);
        // Regular updates redraw only the ids passed in, using the saved switch with false as the
        // default.
        updateWidgets(context, appwidgetmanager, ai, PreferenceStore.getInstance(context.getApplicationContext()).getBoolean("tts_switch", false));
    }
}
