/*
 * Robolectric test that starts the application with the stub server down. It checks that the App
 * class and CallManager come up, and that MainActivity's web view loads the shop page without
 * network or Firebase.
 */
package com.example.bazaklimatapro

import android.webkit.WebView
import com.example.bazaklimatapro.call.CallManager
import com.example.bazaklimatapro.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : ServerTest() {
    @Test
    fun appStartsWithoutFirebaseOrNetworkAndMainActivityLoadsTheShop() {
        // The stub server is down, so every network call made during start fails.
        StubServer.setDown(true)
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertNotNull(CallManager.get())

        // setup drives the activity through create, start and resume before the web view is
        // checked.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://shop.example/catalog/pro/", shadowOf(webView).lastLoadedUrl)
    }
}
