package com.example.bazaklimatapro

import android.Manifest
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Asks whoami with the shop's cookies. A change of sign-in or user is stored on the activity;
 * a signed-in user gets the push token registered and, once, the notification permission prompt.
 */
internal fun syncAuthFromWhoamiBody(activity: MainActivity, client: MainWebViewClient) {
    try {
        val cookies = CookieManager.getInstance().getCookie("https://shop.example")
        val conn = URL("https://service.example/catalog/pro/app/whoami.php").openConnection() as HttpURLConnection
        val json = try {
            conn.setRequestProperty("Accept", "application/json")
            if (!cookies.isNullOrBlank()) conn.setRequestProperty("Cookie", cookies)
            conn.connectTimeout = 7000
            conn.readTimeout = 7000
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
        val authorized = json.optBoolean("authorized", false)
        val userId = json.optString("userId").takeIf { it.isNotEmpty() }
        if (authorized == activity.lastSyncedAuthorized && userId == activity.lastSyncedUserId) return
        activity.lastSyncedAuthorized = authorized
        activity.lastSyncedUserId = userId
        if (!authorized) return

        FcmRegistrar.registerToken(activity, null)
        if (client.shouldAskNotificationPermissionOnce()) {
            client.markNotificationPermissionAsked()
            activity.runOnUiThread {
                activity.requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    } catch (_: Exception) {
        // Игнорируем: синхронизация повторится при следующей загрузке страницы
    }
}
