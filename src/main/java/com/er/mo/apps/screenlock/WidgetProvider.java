/*
 * Sets up each placed home-screen widget so that tapping its image opens ScreenLocker1, the same
 * entry used for a normal lock request.
 */
package com.er.mo.apps.screenlock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Screen lock widget provider.
 */
public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every widget gets the same PendingIntent, because request code 0 with an identical
        // intent resolves to one shared instance.
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_provider_view);
            Intent intent = new Intent(context, ScreenLocker1.class);
            PendingIntent clicked = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.id_image_view_widget_provider, clicked);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
