package com.example.bazaklimatapro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

/**
 * Home screen widget with deep-link navigation tiles.
 */
class NavigationWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Every widget id gets the same layout and tile map, so all placed copies behave alike.
        appWidgetIds.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.widget_navigation)

            val clickMap = mapOf(
                R.id.tile_prices to "bkpro://catalog/pro/prices/",
                R.id.tile_install to "bkpro://catalog/pro/install/",
                R.id.tile_loyalty to "bkpro://catalog/pro/personal/loyalty/",
                R.id.tile_manager to "bkpro://catalog/pro/chat/",
                R.id.tile_catalog to "bkpro://catalog/pro/max/",
                R.id.tile_account to "bkpro://catalog/pro/personal/",
                R.id.tile_search to "bkpro://catalog/pro/search.php",
                R.id.tile_sale to "bkpro://catalog/pro/sale/"
            )

            clickMap.forEach { (viewId, url) ->
                val pendingIntent = createDeeplinkPendingIntent(context, url)
                views.setOnClickPendingIntent(viewId, pendingIntent)
            }

            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    private fun createDeeplinkPendingIntent(
        context: Context,
        url: String
    ): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setClass(context, MainActivity::class.java)
            // NEW_TASK is needed because the launch comes from outside an activity. CLEAR_TOP
            // finishes any activities above an existing MainActivity in its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The request code is the URL's hashCode, and FLAG_IMMUTABLE stops the launcher that fires
        // the intent from filling in or changing it.
        return PendingIntent.getActivity(
            context,
            url.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }
}
