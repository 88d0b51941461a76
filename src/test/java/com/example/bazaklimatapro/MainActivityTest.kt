/*
 * Drives MainActivity, the WebView screen around the shop, under Robolectric, and checks how it
 * routes launches, deep links, shortcuts, page callbacks, downloads, permissions, back presses and
 * self-update. Each test goes through start(), which takes the stub server down first and brings
 * it up only when asked, so network-side effects such as the update dialog or the call socket
 * appear only where a test wants them. The shadow WebView exposes the clients the activity
 * installed; the tests call those callbacks directly and then play the page's part by answering
 * the last evaluateJavascript callback. Dialog clicks are followed by idling the main looper, so
 * the click handlers' work has run before the asserts.
 */
package com.example.bazaklimatapro

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.ShortcutManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import com.example.bazaklimatapro.call.CallJsBridge
import com.example.bazaklimatapro.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {
    /**
     * Every "fall back to home" assertion compares against this URL.
     */
    private val home = "https://shop.example/catalog/pro/"
    /**
     * Set by start(); every helper below reads through it, so start() must run before any of them.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, so after a second start() they refer to the new activity and its WebView.
     */
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.webview)
    private val shadowWeb get() = shadowOf(web)
    private val chrome get() = shadowWeb.webChromeClient

    private fun main() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java)

    /** Starts the screen; with the server up, waits for the update dialog it brings (1.8.5 is served). */
    private fun start(intent: Intent = main(), server: Boolean = false, dialog: Boolean = server) {
        StubServer.setDown(true) // also closes call sockets an earlier test left open
        // Going down first and then up again still closes old sockets when a test needs the server
        // running.
        if (server) StubServer.setDown(false)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // By default the test waits for the dialog only when the server is up, since only the
        // served 1.8.5 brings it.
        if (dialog) waitUntil("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task due by then, which
     * fires delayed retries such as a 300 ms one.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Values come back JSON-encoded, as evaluateJavascript delivers them, so a string answer is
     * passed quoted, as in "\"sess-7\"".
     */
    private fun answerJs(value: String) = shadowWeb.lastEvaluatedJavascriptCallback.onReceiveValue(value)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun click(which: Int) { dialog().getButton(which).performClick(); idle() }
    private fun started() = shadowOf(activity).nextStartedActivity
    private fun asked() = shadowOf(activity).lastRequestedPermission
    /**
     * onBackPressed first asks the page whether the chat sidebar is open; the boolean passed here
     * is the page's answer.
     */
    private fun back(sidebarOpened: Boolean) { activity.onBackPressed(); answerJs("$sidebarOpened") }
    /**
     * A main-frame GET with a user gesture, the kind shouldOverrideUrlLoading receives for a
     * tapped link.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("User-Agent" to "UA")
    }
    /**
     * Depth-first search that returns the first view of the given type in a view tree, such as the
     * EditText inside a dialog's decor view, or null when there is none.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    @Test
    fun launchRestoresCookiesLoadsTheShopAndRegistersBothBridges() {
        signIn()
        start()
        // The cookie saved by signIn must already be back in CookieManager when the activity has
        // started.
        assertEquals(Seed.ANNA_COOKIE, CookieManager.getInstance().getCookie("https://shop.example"))
        assertEquals(home, shadowWeb.lastLoadedUrl)
        assertTrue(shadowWeb.getJavascriptInterface("BKProCallBridge") is CallJsBridge)
        val ui = shadowWeb.getJavascriptInterface("BKProUiBridge")
        // Reflection checks the annotation because page script can call only methods annotated
        // with @JavascriptInterface.
        assertTrue(ui.javaClass.getMethod("setChatOpen", String::class.java).isAnnotationPresent(JavascriptInterface::class.java))
    }

    @Test
    fun deepLinksOpenTheirShopPageAlsoWhenTheScreenIsOpen() {
        start(link("bkpro://catalog/pro/install/"))
        assertEquals("https://shop.example/catalog/pro/install/", shadowWeb.lastLoadedUrl)
        // A new intent to the running screen loads the new link, query included.
        controller.newIntent(link("bkpro://catalog/pro/install/?tab=2"))
        assertEquals("https://shop.example/catalog/pro/install/?tab=2", shadowWeb.lastLoadedUrl)
    }

    @Test
    fun fourDynamicShortcutsOpenTheirLinksInTheMainScreen() {
        start()
        val sm = app.getSystemService(ShortcutManager::class.java)
        // Shortcuts are published in the background, so the test waits until all four are present.
        waitUntil("shortcuts") { sm.dynamicShortcuts.size == 4 }
        assertEquals(
            mapOf("prices" to "bkpro://catalog/pro/prices/", "install" to "bkpro://catalog/pro/install/",
                "loyalty" to "bkpro://catalog/pro/personal/loyalty/", "manager" to "bkpro://catalog/pro/chat/"),
            sm.dynamicShortcuts.associate { it.id to it.intent!!.dataString }
        )
        // Every shortcut intent must resolve to MainActivity.
        val targets = sm.dynamicShortcuts.map { app.packageManager.resolveActivity(it.intent!!, 0)?.activityInfo?.name }
        assertEquals(List(4) { MainActivity::class.java.name }, targets)
    }

    @Test
    fun notificationUrlOpensTheChatWidgetOrItsFallbackAShopPageOrElseHome() {
        start(main().putExtra("EXTRA_URL", "https://shop.example/catalog/pro/chat/?roomId=5"))
        // A chat URL with roomId makes the activity inject script that tries to open room 5 in the
        // page's chat widget.
        assertTrue(shadowWeb.lastEvaluatedJavascript.contains("var roomId = '5'"))
        // The first "false" means the widget did not open; 300 ms later the activity tries again,
        // and a second "false" makes it load home with deeplink_type=chat_widget and the room id.
        answerJs("false")
        idle(300)
        answerJs("false")
        assertEquals("https://shop.example/catalog/pro/?deeplink_type=chat_widget&roomId=5", shadowWeb.lastLoadedUrl)
        controller.newIntent(main().putExtra("EXTRA_URL", "https://shop.example/catalog/pro/personal/"))
        assertEquals("https://shop.example/catalog/pro/personal/", shadowWeb.lastLoadedUrl)
        // A URL on another host is not loaded; home is loaded instead.
        controller.newIntent(main().putExtra("EXTRA_URL", "https://elsewhere.example/catalog/pro/personal/"))
        assertEquals(home, shadowWeb.lastLoadedUrl)
    }

    @Test
    fun linksGoToAppsViewersTheBrowserOrStayInThePage() {
        start()
        val client = shadowWeb.webViewClient
        fun go(url: String) = client.shouldOverrideUrlLoading(web, request(url))
        assertTrue(go("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        val scanner = started()
        assertEquals("com.example.scanner", scanner.`package`)
        // Opened as a browser opens it: browsable, with no component or selector of the page's choosing.
        assertTrue(scanner.hasCategory(Intent.CATEGORY_BROWSABLE) && scanner.component == null && scanner.selector == null)
        // Map, phone and mail schemes go out as view intents carrying the URL unchanged.
        for (url in listOf("maps:q=shop", "tel:+70000000000", "mailto:a@shop.example")) {
            assertTrue(go(url))
            assertEquals(url, started().dataString)
        }
        // The extension match ignores case ("a.XLS"), and the viewer opens only after the user
        // accepts the dialog.
        for ((file, viewer) in listOf("a.pdf" to PdfViewerActivity::class, "a.xlsx" to XlsxViewerActivity::class, "a.XLS" to XlsxViewerActivity::class)) {
            assertTrue(go("https://shop.example/files/$file"))
            click(AlertDialog.BUTTON_POSITIVE)
            assertEquals(viewer.java.name, started().component!!.className)
        }
        // A shop URL outside catalog/pro leaves the app for the browser in a new task.
        assertTrue(go("https://shop.example/basket/?promo=A1"))
        val browser = started()
        assertEquals("https://shop.example/basket/?promo=A1", browser.dataString)
        assertTrue(browser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // false lets the WebView load the page itself, so no activity starts.
        assertFalse(go("https://shop.example/catalog/pro/sale/"))
        assertNull(started())
    }

    @Test
    fun downloadsOfferViewersOrGoToTheDownloadManagerWithNameCookiesAndAgent() {
        signIn()
        start()
        val listener = shadowWeb.downloadListener
        // The content type is generic, yet the viewer is still offered, which ties the choice to
        // the .xlsx name in the URL.
        listener.onDownloadStart("https://shop.example/files/sample.xlsx", "UA", null, "application/octet-stream", 6155)
        click(AlertDialog.BUTTON_POSITIVE)
        val viewer = started()
        assertEquals(XlsxViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals("https://shop.example/files/sample.xlsx", viewer.getStringExtra("extra_url"))
        listener.onDownloadStart("https://shop.example/files/sample.pdf", "UA", null, "application/pdf", 1363)
        // Declining the viewer sends the PDF to DownloadManager as request 0.
        click(AlertDialog.BUTTON_NEGATIVE)
        // The file name comes from the decoded name parameter, act:1.docx, with the colon turned
        // into an underscore.
        listener.onDownloadStart("https://shop.example/download.php?name=act%3A1.docx", "UA", null, "application/msword", 10)
        // A data: URL cannot go to DownloadManager, so it ends in a toast and the request count
        // stays at 2.
        listener.onDownloadStart("data:text/csv;base64,YSxiCg==", "UA", null, "text/csv", 4) // made by the page itself
        assertEquals("Не удалось скачать файл", ShadowToast.getTextOfLatestToast())
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(2, dm.requestCount)
        assertEquals("application/pdf", shadowOf(dm.getRequest(0)).mimeType)
        val doc = shadowOf(dm.getRequest(1))
        assertEquals("act_1.docx", doc.title)
        assertTrue(doc.destination.toString().endsWith("/Download/act_1.docx"))
        // The request carries the user agent given to the listener and the shop's cookie, so the
        // server sees the same session.
        assertEquals(mapOf("User-Agent" to "UA", "Cookie" to Seed.ANNA_COOKIE), doc.requestHeaders.associate { it.first to it.second })
    }

    @Test
    fun shopPageFinishedSavesTheSessionAndSyncsAndTheChatPageConnectsCalls() {
        start(server = true)
        // Counts every tagged sync request ever enqueued, so a rise of one shows that this page
        // finish enqueued exactly one.
        fun bonusSyncs() = WorkManager.getInstance(app).getWorkInfosByTag(BonusSyncWorker::class.java.name).get().size
        val syncs = bonusSyncs()
        CookieManager.getInstance().setCookie("https://shop.example", Seed.ANNA_COOKIE)
        val client = shadowWeb.webViewClient
        client.onPageFinished(web, home)
        // The page's answer to the session-id script, a JSON string.
        answerJs("\"sess-7\"")
        val auth = app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        assertEquals(Seed.ANNA_COOKIE, auth.getString("cookies", null))
        assertEquals("sess-7", auth.getString("sessid", null))
        assertEquals(syncs + 1, bonusSyncs())
        // After the session is saved, the app asks for the notification permission.
        waitUntil("notification prompt") { asked()?.requestedPermissions?.toList() == listOf(POST_NOTIFICATIONS) }
        assertEquals("7", activity.lastSyncedUserId)
        // The chat page asks for the microphone and opens one call socket for the signed-in user.
        client.onPageFinished(web, home + "chat/")
        val mic = asked()
        assertEquals(listOf(RECORD_AUDIO), mic.requestedPermissions.toList())
        waitUntil("call socket") { StubServer.openSockets(Seed.ANNA_UID) == 1 }
        client.onPageFinished(web, home + "chat/")
        // assertSame shows that the second chat page finish recorded no new permission request.
        assertSame(mic, asked())
    }

    @Test
    fun pageDialogsAnswerTheScriptAndTheFileChooserHandsBackTheChoice() {
        start()
        val results = mutableListOf<Any?>()
        // Records what each dialog hands back to the script: the text for a prompt, the boolean
        // for the others.
        val receiver = JsResult.ResultReceiver { results.add(if (it is JsPromptResult) it.stringResult else it.result) }
        chrome.onJsAlert(web, home, "hi", JsResult(receiver))
        click(AlertDialog.BUTTON_POSITIVE)
        chrome.onJsConfirm(web, home, "sure?", JsResult(receiver))
        click(AlertDialog.BUTTON_POSITIVE)
        // A declined confirm is seen through wasCancelled and adds no value to results.
        val declined = JsResult(receiver)
        chrome.onJsConfirm(web, home, "sure?", declined)
        click(AlertDialog.BUTTON_NEGATIVE)
        chrome.onJsPrompt(web, home, "count", "1", JsPromptResult(receiver))
        dialog().window!!.decorView.find(EditText::class.java)!!.setText("42")
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(true, true, "42"), results)
        assertTrue(shadowOf(declined).wasCancelled())

        val chosen = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val a = Uri.parse("content://docs/a")
        val b = Uri.parse("content://docs/b")
        // Several picks come back as ClipData and a single pick as the intent's data.
        val both = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        // Three rounds: one file, two files, and a cancel that must give the callback null.
        for (result in listOf(Intent().setData(a), both, null)) {
            assertTrue(chrome.onShowFileChooser(web, ValueCallback { chosen.add(it?.toList()) }, params))
            val code = if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            // Returns the result for the chooser intent the activity started for a result.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, result)
        }
        assertEquals(listOf(listOf(a), listOf(a, b), null), chosen)
    }

    @Test
    fun pagePermissionsFollowTheUsersChoiceAndTheShopsHost() {
        start()
        val geo = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> geo.add(origin to allow) }
        // An origin off the shop host is denied without asking the user.
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example/", callback)
        chrome.onGeolocationPermissionsShowPrompt(home, callback)
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked().requestedPermissions.toList())
        // The user's denial answers the shop's pending prompt with false; once granted, the next
        // prompt is allowed without a request.
        activity.onRequestPermissionsResult(asked().requestCode, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        shadowOf(app as Application).grantPermissions(ACCESS_FINE_LOCATION, CAMERA)
        chrome.onGeolocationPermissionsShowPrompt(home, callback)
        assertEquals(listOf("https://elsewhere.example/" to false, home to false, home to true), geo)

        val outcomes = mutableListOf<List<String>?>()
        fun ask(vararg res: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(home)
            override fun getResources() = arrayOf(*res)
            override fun grant(resources: Array<out String>) { outcomes.add(resources.toList()) }
            override fun deny() { outcomes.add(null) }
        })
        // Only the microphone is requested, because CAMERA was granted above.
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        assertEquals(listOf(RECORD_AUDIO), asked().requestedPermissions.toList())
        // With the microphone denied, the grant covers video only.
        activity.onRequestPermissionsResult(asked().requestCode, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_DENIED))
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // A resource other than capture is denied.
        ask(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        val video = listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        assertEquals(listOf(video, video, null), outcomes)
    }

    @Test
    fun backTriesTheChatSidebarThenTheChatListThenHistoryThenLeaves() {
        start(link("bkpro://catalog/pro/chat/?roomId=5"))
        // With the sidebar open, back only closes it and the URL stays the same.
        back(sidebarOpened = true)
        assertEquals("https://shop.example/catalog/pro/chat/?roomId=5", web.url)
        // In a chat room, back goes to the chat list and drops the query.
        back(sidebarOpened = false)
        assertEquals("https://shop.example/catalog/pro/chat/", web.url)
        shadowWeb.pushEntryToHistory(home) // pages the user opened in the page itself
        shadowWeb.pushEntryToHistory("https://shop.example/catalog/pro/sale/")
        // With history, back returns one page.
        back(sidebarOpened = false)
        assertEquals(home, web.url)
        assertFalse(activity.isFinishing)
        // The next back finishes the activity instead of staying.
        back(sidebarOpened = false)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newerVersionOffersTheUpdateAndOnlyAnApkSignedLikeTheAppGoesToTheInstaller() {
        // Version 1.8.4 brings no dialog while 1.8.5 does, which places the app's own version at
        // or above 1.8.4 and below 1.8.5.
        StubServer.setVersion("1.8.4")
        start(server = true, dialog = false)
        // 100 rounds of idling with 20 ms sleeps give the background check about two seconds to
        // show a dialog if it were going to.
        repeat(100) { idle(); Thread.sleep(20) }
        assertNull(ShadowDialog.getLatestDialog())
        StubServer.setVersion("1.8.5")
        start(server = true)
        click(AlertDialog.BUTTON_POSITIVE)
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BKPro.apk")
        waitUntil("signature check") { ShadowToast.getTextOfLatestToast() != null }
        // When the download's signature cannot be matched, a toast is shown and the file is
        // deleted.
        assertEquals("Не удалось проверить подпись обновления", ShadowToast.getTextOfLatestToast())
        assertFalse(apk.exists())

        val pm = shadowOf(app.packageManager)
        // The installed app and the downloaded archive get the same signing info, so the check
        // passes.
        val signed = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b"))) }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signingInfo = signed })
        start(server = true)
        click(AlertDialog.BUTTON_POSITIVE)
        waitUntil("installer") { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = started()
        // The installer receives a content URI under the app's provider authority, not a file
        // path, together with read permission.
        assertEquals(Uri.parse("content://${app.packageName}.provider/downloads/BKPro.apk"), installer.data)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.exists())
    }
}
