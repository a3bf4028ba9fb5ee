package uk.ac.mitedor.timetables2.service

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import uk.ac.mitedor.timetables2.MainActivity
import uk.ac.mitedor.timetables2.R

/**
 * Hands the home-screen widget its list: the rows come from WidgetService, and tapping one opens
 * MainActivity with the row's fill-in extras (the "item" ListProvider puts there).
 */
class WidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val serviceIntent = Intent(context, WidgetService::class.java)
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The data URI makes each widget's intent distinct, since extras alone do not.
            serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))

            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            views.setRemoteAdapter(R.id.widgetList, serviceIntent)

            // The rows' fill-in intents are merged into this template, so it must stay mutable.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val template = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), flags)
            views.setPendingIntentTemplate(R.id.widgetList, template)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
