/*
 * Home-screen widget that shows the cached loyalty points from bkpro_prefs and keeps
 * BonusSyncWorker scheduled. Each onUpdate redraws every placed instance from the cache. It also
 * re-enqueues the hourly, network-constrained sync under one unique name, which onDisabled
 * cancels. The worker calls requestUpdate after each cache write, and that call runs onUpdate
 * directly.
 */
package com.example.bazaklimatapro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Виджет берёт баллы из SharedPreferences кэша (bkpro_prefs / bk_bonus_points).
 * Обновление кэша делает BonusSyncWorker (фоновая синхронизация).
 * При нажатии — открываем ЛК через deeplink.
 */
class BonusWidgetProvider : AppWidgetProvider() {

    companion object {
        fun requestUpdate(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val comp = ComponentName(context, BonusWidgetProvider::class.java)
            val ids = mgr.getAppWidgetIds(comp)
            if (ids.isEmpty()) return
            // Creates a throwaway provider and calls onUpdate itself rather than sending a
            // broadcast; with no placed widgets it returns before touching WorkManager.
            BonusWidgetProvider().onUpdate(context, mgr, ids)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            val rv = buildViews(context)
            appWidgetManager.updateAppWidget(id, rv)
        }

        // One hour is above WorkManager's 15-minute minimum period, and each run waits for a
        // connected network.
        val req = PeriodicWorkRequestBuilder<BonusSyncWorker>(1, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // UPDATE keeps an already scheduled job and applies this request's spec to it, so repeated
        // onUpdate calls do not pile up duplicate jobs.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "BonusSyncPeriodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            req
        )
    }

    private fun buildViews(context: Context): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.widget_bonus)

        val sp = context.getSharedPreferences("bkpro_prefs", Context.MODE_PRIVATE)
        // -1 marks a missing key, which is what clearBonus leaves behind; any value of 0 or more
        // counts as a known balance.
        val points = sp.getInt("bk_bonus_points", -1)

        if (points >= 0) {
            rv.setViewVisibility(R.id.group_points, View.VISIBLE)
            rv.setViewVisibility(R.id.group_signin, View.GONE)
            rv.setTextViewText(R.id.txt_points, points.toString())
        } else {
            rv.setViewVisibility(R.id.group_points, View.GONE)
            rv.setViewVisibility(R.id.group_signin, View.VISIBLE)
        }

        // The time line appears only when there are points and a stored timestamp. It is formatted
        // as hour:minute in the device locale, so it carries no date.
        if (points >= 0) {
            val ts = sp.getLong("bk_bonus_last_update", 0L)
            if (ts > 0L) {
                val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
                rv.setViewVisibility(R.id.txt_last_update, View.VISIBLE)
                rv.setTextViewText(R.id.txt_last_update, timeStr)
            } else {
                rv.setViewVisibility(R.id.txt_last_update, View.GONE)
            }
        } else {
            rv.setViewVisibility(R.id.txt_last_update, View.GONE)
        }

        // Открываем “персональную” часть, где видно бонусы
        val deeplink = if (points >= 0) "bkpro://catalog/pro/personal/loyalty/" else "bkpro://catalog/pro/personal/"
        // Tapping anywhere on the widget root opens the loyalty page when points are known, and
        // otherwise the general personal section.
        rv.setOnClickPendingIntent(R.id.widget_root, deeplinkPendingIntent(context, deeplink))

        return rv
    }

    /**
     * Builds an explicit ACTION_VIEW intent to MainActivity with the bkpro deeplink as its data.
     * The request code is the URL's hash, so each deeplink gets its own code. FLAG_IMMUTABLE
     * satisfies the mutability flag Android 12 and later require.
     */
    private fun deeplinkPendingIntent(context: Context, url: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setClass(context, MainActivity::class.java)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context,
            url.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Runs when the last widget instance is removed. Cancelling the unique work stops background
     * syncing but leaves the cached points in place.
     */
    override fun onDisabled(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("BonusSyncPeriodic")
        super.onDisabled(context)
    }
}
