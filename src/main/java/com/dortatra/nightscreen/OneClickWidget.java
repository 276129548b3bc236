/*
 * Home-screen widget whose taps arrive in onReceive as a broadcast. updateAppWidget binds each
 * widget's button to that broadcast, carrying the widget's id, and onReceive toggles the filter.
 * onDeleted clears the per-widget settings kept by OneClickWidgetConfigureActivity.
 */
package com.dortatra.nightscreen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * A tap starts the filter with the widget's own opacity and auto-off hours, or stops it when it
 * runs.
 */
public class OneClickWidget extends AppWidgetProvider {
    static final String ACTION_TAP = "com.dortatra.nightscreen.ONE_CLICK";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intent tap = new Intent(context, OneClickWidget.class).setAction(ACTION_TAP).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.one_click_widget);
        // The widget id is the request code because PendingIntents that differ only in extras
        // count as the same one; with a single code, every widget would send the first widget's
        // id.
        views.setOnClickPendingIntent(R.id.widget_button, PendingIntent.getBroadcast(context, appWidgetId, tap, 0));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            OneClickWidgetConfigureActivity.removeWidgetSettings(context, appWidgetId);
        }
    }

    public void onReceive(Context context, Intent intent) {
        // The base class still handles update and delete broadcasts; only ACTION_TAP goes further.
        super.onReceive(context, intent);
        if (!ACTION_TAP.equals(intent.getAction())) {
            return;
        }
        // Opacity 0 stops the filter, so a tap on a running filter stops it whatever the widget's
        // settings are.
        if (ScreenService.isRunning()) {
            MainActivity.applyOpacity(context, 0);
        } else {
            // settings[0] is the opacity and settings[1] the auto-off hours, which are turned into
            // a deadline counted from the tap.
            int[] settings = OneClickWidgetConfigureActivity.loadWidgetSettings(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
            MainActivity.applyOpacityWithTimeout(context, settings[0], ScreenService.autoOffHoursToTimestamp(settings[1]));
        }
    }
}
