/*
 * Exercises, under Robolectric, the bonus-balance sync worker and the bonus and navigation widget
 * providers against the stub shop server. The helpers bind a widget id the way a host would and
 * push the update broadcast, click a view and capture the activity it starts, and enqueue one sync
 * run and wait for its outcome. The tests share state through the "bkpro_prefs" preferences, which
 * cache the points and the last-update time, and through WorkManager, whose tagged, unique
 * periodic and one-off requests are inspected. Widgets render from whatever is in those
 * preferences when they are drawn, so each test seeds the preferences before it renders a widget.
 */
package com.example.bazaklimatapro

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import com.example.bazaklimatapro.stub.StubServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BonusWidgetsTest : ServerTest() {
    /**
     * A getter rather than a stored field, so each read fetches the preferences again after the
     * app's code has written to them.
     */
    private val prefs get() = app.getSharedPreferences("bkpro_prefs", Context.MODE_PRIVATE)
    /**
     * -1 marks a missing key, so a test can tell a cleared balance apart from a real balance of 0.
     */
    private val points get() = prefs.getInt("bk_bonus_points", -1)
    private val wm get() = WorkManager.getInstance(app)
    /**
     * Robolectric's shadow of AppWidgetManager binds ids and hands back the RemoteViews a provider
     * produced, inflated into a real View.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /** Binds a widget as the launcher's host does and sends it the update broadcast; returns its view. */
    private fun widget(provider: AppWidgetProvider, id: Int): View {
        // The id must be bound before the broadcast, because the shadow only builds a view for ids
        // bound to a provider.
        widgets.bindAppWidgetId(id, ComponentName(app, provider.javaClass))
        // Calling onReceive directly lets AppWidgetProvider dispatch to onUpdate for just this id,
        // synchronously, without the broadcast queue.
        provider.onReceive(app, Intent(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return widgets.getViewFor(id)
    }

    /**
     * Clicks a view inside the widget and returns the intent its pending intent started, after
     * checking that it targets MainActivity.
     */
    private fun tap(view: View, id: Int): Intent {
        view.findViewById<View>(id).performClick()
        // nextStartedActivity removes the intent it returns, so each tap consumes exactly one
        // started activity.
        return shadowOf(app as Application).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component?.className) }
    }

    /**
     * Runs BonusSyncWorker once and returns the state it settles in.
     */
    private fun sync(): State {
        val work = OneTimeWorkRequest.from(BonusSyncWorker::class.java)
        wm.enqueue(work)
        val info = { wm.getWorkInfoById(work.id).get() }
        // A request is already ENQUEUED before its first run, so waiting on the state alone would
        // return at once. After one attempt, any state other than RUNNING is final for this
        // helper: SUCCEEDED, FAILED, or ENQUEUED again when the worker asked for a retry.
        waitUntil("sync") { info().let { it.runAttemptCount > 0 && it.state != State.RUNNING } }
        return info().state
    }

    @Test
    fun syncAtStartAndAfterLoginCachesTheBalanceAndRedrawsTheWidget() {
        // A stale 99 is seeded so the test can see the launch-time sync, run with no session
        // cookie, remove it.
        prefs.edit().putInt("bk_bonus_points", 99).commit()
        val view = widget(BonusWidgetProvider(), 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // n counts all successful tagged runs so far, so synced(2) means one more run after the
        // one at launch.
        val synced = { n: Int -> waitUntil("sync $n") { wm.getWorkInfosByTag(BonusSyncWorker::class.java.name).get().count { it.state == State.SUCCEEDED } == n } }
        synced(1)
        assertEquals(-1, points)

        val webView = activity.findViewById<WebView>(R.id.webview)
        CookieManager.getInstance().setCookie("https://shop.example", Seed.ANNA_COOKIE)
        val t0 = System.currentTimeMillis()
        // Finishing the personal-account page while a session cookie is set is what triggers the
        // second sync.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://shop.example/catalog/pro/personal/")
        synced(2)
        assertEquals(1234, points)
        // t0 is read before the trigger, so the timestamp written by this sync must be at or after
        // it.
        assertTrue(prefs.getLong("bk_bonus_last_update", 0) >= t0)
        // The view was obtained before the sync and now shows 1234, which shows that the sync
        // redrew the bound widget after caching the balance.
        assertEquals("1234", view.findViewById<TextView>(R.id.txt_points).text.toString())
    }

    @Test
    fun syncReadsThePageOnAJsonErrorKeepsTheCacheOffLineAndClearsForAGuest() {
        signIn(Seed.BORIS_COOKIE)
        // With the JSON endpoint failing, the worker still succeeds by reading the balance from
        // the HTML page, which gives 350 for this account.
        StubServer.setPartnerInfoError(true)
        assertEquals(State.SUCCEEDED, sync())
        assertEquals(350, points)
        val time = prefs.getLong("bk_bonus_last_update", 0)

        // With the server down, the worker asks for a retry (ENQUEUED) and changes neither the
        // points nor the timestamp.
        StubServer.setDown(true)
        assertEquals(State.ENQUEUED, sync())
        assertEquals(350, points)
        assertEquals(time, prefs.getLong("bk_bonus_last_update", 0))

        StubServer.setDown(false)
        // An expired session counts as a guest, so the run succeeds but removes the key entirely
        // rather than writing a value.
        signIn("PHPSESSID=expired")
        assertEquals(State.SUCCEEDED, sync())
        assertFalse(prefs.contains("bk_bonus_points"))
    }

    @Test
    fun bonusWidgetShowsPointsOrSignInAndSchedulesTheHourlySync() {
        val time = System.currentTimeMillis()
        prefs.edit().putInt("bk_bonus_points", 1234).putLong("bk_bonus_last_update", time).commit()
        var view = widget(BonusWidgetProvider(), 1)
        assertEquals(View.GONE, view.findViewById<View>(R.id.group_signin).visibility)
        assertEquals("1234", view.findViewById<TextView>(R.id.txt_points).text.toString())
        // The last-update line shows the cached time as HH:mm in the default locale, so 14:05:33
        // shows as "14:05".
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))
        assertEquals(hhmm, view.findViewById<TextView>(R.id.txt_last_update).text.toString())
        assertEquals("bkpro://catalog/pro/personal/loyalty/", tap(view, R.id.widget_root).dataString)

        prefs.edit().remove("bk_bonus_points").commit()
        view = widget(BonusWidgetProvider(), 1)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.group_signin).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.group_points).visibility)
        assertEquals("bkpro://catalog/pro/personal/", tap(view, R.id.widget_root).dataString)

        // Rendering the widget twice still leaves exactly one unique periodic request, which
        // single() checks.
        val periodic = wm.getWorkInfosForUniqueWork("BonusSyncPeriodic").get().single()
        assertEquals(State.ENQUEUED, periodic.state)
        assertEquals(NetworkType.CONNECTED, periodic.constraints.requiredNetworkType)
        // 3_600_000 ms is one hour.
        assertEquals(3_600_000L, periodic.periodicityInfo?.repeatIntervalMillis)
        // Disabling the last widget must cancel the periodic sync.
        BonusWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        waitUntil("cancel") { wm.getWorkInfoById(periodic.id).get().state == State.CANCELLED }
    }

    @Test
    fun navigationTilesOpenTheirShopPages() {
        val view = widget(NavigationWidgetProvider(), 2)
        var main: ActivityController<MainActivity>? = null
        // Each tile opens a bkpro link whose path under catalog/pro is carried over unchanged to
        // the https shop URL.
        mapOf(
            R.id.tile_prices to "prices/", R.id.tile_install to "install/", R.id.tile_loyalty to "personal/loyalty/",
            R.id.tile_manager to "chat/", R.id.tile_catalog to "max/", R.id.tile_account to "personal/",
            R.id.tile_search to "search.php", R.id.tile_sale to "sale/"
        ).forEach { (tile, path) ->
            val intent = tap(view, tile)
            assertEquals("bkpro://catalog/pro/$path", intent.dataString)
            // the first tap starts the app; later ones reach the running singleTop activity
            main = main?.newIntent(intent) ?: Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            // Whichever instance received the intent, created here or reused, must load the https
            // form of the tile's path.
            assertEquals("https://shop.example/catalog/pro/$path", shadowOf(main!!.get().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        }
    }
}
