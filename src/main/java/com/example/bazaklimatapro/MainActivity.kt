/*
 * Hosts the shop's web interface in one WebView and connects it to the device: launcher shortcuts,
 * restored cookies, runtime permissions for location, camera and microphone, native JavaScript
 * dialogs, the file chooser, downloads, update checks and incoming links. onCreate configures the
 * WebView and its chrome client, then routes the launch intent through handleExtraUrl and falls
 * back to handleDeepLink; onNewIntent repeats that routing for later intents. Permission flows are
 * split across calls: the chrome client stores a pending geolocation callback or media request,
 * and onRequestPermissionsResult finishes it by request code. The file chooser works the same way,
 * with uploadMessage held until onActivityResult. A pending chat-widget route is retried on a
 * timer until the page script reports success or the attempts run out.
 */
package com.example.bazaklimatapro

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.pm.Signature
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.bazaklimatapro.call.CallJsBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.net.URL
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Target of a chat-widget link. roomId comes from the roomId or room_id query parameter and
     * may be null. fallbackUrl is the catalog page with deeplink_type=chat_widget, plus roomId
     * when it is not blank. It is loaded when the in-page script cannot reach the widget.
     */
    data class ChatWidgetRoute(
        val roomId: String?,
        val fallbackUrl: String
    )
    /**
     * Set only on the UI thread, from the value the page reports through UiStateBridge.
     */
    private var chatOverlayOpen: Boolean = false
    private var mainWebViewRef: WebView? = null
    /**
     * Non-null while a chat-widget open is in progress. It is cleared on success or after the last
     * retry. A new route from handleExtraUrl replaces it and resets the counter.
     */
    internal var pendingChatWidgetRoute: ChatWidgetRoute? = null
    /**
     * Counts failed tries of the current route, from 0 to 6. It picks the retry delay and when the
     * fallback page is loaded.
     */
    private var pendingChatWidgetAttempts = 0
    /**
     * Page callback from onShowFileChooser, held until onActivityResult passes it the chosen URIs
     * or null.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Permission request codes must stay distinct, because onRequestPermissionsResult picks its
     * branch by code alone. The storage request in onCreate uses the literal 1.
     */
    internal val REQUEST_RECORD_AUDIO = 2
    private val REQUEST_MEDIA = 5
    /**
     * Set together with pendingGeoCallback when location permission has to be asked for. Both are
     * cleared in the REQUEST_LOCATION branch. A second prompt arriving before the answer
     * overwrites them.
     */
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    /**
     * WebRTC request waiting for runtime permissions. The Wants flags record what the page asked
     * for, and the Granted flags record which matching runtime permissions are held. All five are
     * reset once the request is granted or denied.
     */
    internal var pendingMediaPermissionRequest: PermissionRequest? = null
    private var pendingMediaWantsVideo = false
    private var pendingMediaWantsAudio = false
    private var pendingMediaGrantedVideo = false
    private var pendingMediaGrantedAudio = false
    private val REQUEST_LOCATION = 4
    
    // Текущая версия приложения
    private val currentVersion = "1.8.4" // Важно: обновляйте это значение для каждой новой версии!
    private val FILECHOOSER_RESULT_CODE = 1
    /**
     * Registered at the start of onCreate, since AndroidX launchers must be registered before the
     * activity is started. Its result callback is empty.
     */
    internal lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Volatile so that a write on one thread is seen by reads on any other thread.
     */
    @Volatile
    internal var lastSyncedUserId: String? = null
    @Volatile
    internal var lastSyncedAuthorized: Boolean? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate. The granted or denied result is ignored here.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { _ ->
        }
        super.onCreate(savedInstanceState)
        // The system keeps content inside the bars. The insets listener below adds extra padding
        // so the keyboard does not cover content.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowCompat.getInsetsController(window, window.decorView)
        setContentView(R.layout.activity_main)

        // Обновляем ярлыки (shortcuts)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Each of the four shortcuts opens a bkpro link. handleDeepLink later rewrites that
            // link to an https page.
            val shortcutManager = getSystemService(ShortcutManager::class.java)
            val pricesShortcut = ShortcutInfo.Builder(this, "prices")
                .setShortLabel(getString(R.string.shortcut_prices_short))
                .setLongLabel(getString(R.string.shortcut_prices_long))
                .setIcon(Icon.createWithResource(this, R.drawable.ic_prices))
                .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bkpro://catalog/pro/prices/")))
                .build()

            val installShortcut = ShortcutInfo.Builder(this, "install")
                .setShortLabel(getString(R.string.shortcut_install_short))
                .setLongLabel(getString(R.string.shortcut_install_long))
                .setIcon(Icon.createWithResource(this, R.drawable.ic_install))
                .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bkpro://catalog/pro/install/")))
                .build()

            val loyaltyShortcut = ShortcutInfo.Builder(this, "loyalty")
                .setShortLabel(getString(R.string.shortcut_loyalty_short))
                .setLongLabel(getString(R.string.shortcut_loyalty_long))
                .setIcon(Icon.createWithResource(this, R.drawable.ic_loyalty))
                .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bkpro://catalog/pro/personal/loyalty/")))
                .build()

            val managerShortcut = ShortcutInfo.Builder(this, "manager")
                .setShortLabel(getString(R.string.shortcut_manager_short))
                .setLongLabel(getString(R.string.shortcut_manager_long))
                .setIcon(Icon.createWithResource(this, R.drawable.ic_manager))
                .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bkpro://catalog/pro/chat/")))
                .build()

            // The shortcut objects are built here and handed to updateDynamicShortcuts on a
            // background dispatcher.
            CoroutineScope(Dispatchers.Default).launch {
                updateDynamicShortcuts(shortcutManager, pricesShortcut, installShortcut, loyaltyShortcut, managerShortcut)
            }
        }

        // Считываем сохранённый JSON галереи
        val galleryPrefs = getSharedPreferences("gallery_cache", Context.MODE_PRIVATE)
        val cachedJson = galleryPrefs.getString("cached_json", null)

        var entry = ""
        if (cachedJson != null) {
            // Any exception in this parse lands in the catch and leaves entry at its initial
            // value. That covers bad JSON, an empty array, a segment with fewer than three dash
            // parts, a non-numeric part, or an index outside 1..12.
            try {
                val jsonArray = JSONArray(cachedJson)
                val firstSrc = jsonArray.getString(0)

                val regex = Regex("")
                val segment = regex.find(firstSrc)?.value
                if (segment != null) {
                    val parts = segment.split("-")
                    parts[2].toInt()
                    val index = parts[1].toInt()

                    val entries = listOf(
                        "", "", "", "",
                        "", "", "", "",
                        "", "", "", ""
                    )
                    entry = entries[index - 1]
                }
            } catch (e: Exception) {
                // Игнорируем ошибки
            }
        }

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val overlayView = findViewById<View>(R.id.overlayView)

        // Для Android 9 и ниже запрашиваем разрешение записи в память
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val writePerm = Manifest.permission.WRITE_EXTERNAL_STORAGE
            if (ActivityCompat.checkSelfPermission(this, writePerm) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(writePerm), 1)
            }
        }

        // Проверка обновлений
        checkForUpdate()

        val webView = findViewById<WebView>(R.id.webview)
        mainWebViewRef = webView
        val contentRoot = findViewById<View>(android.R.id.content)
        // Top padding follows the status bar. Bottom padding takes the larger of the navigation
        // bar and the keyboard, so the page is pushed up when the keyboard is open. For example, a
        // 48 px navigation bar and an 800 px keyboard give 800. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val top = sb.top
            val bottom = maxOf(sb.bottom, ime.bottom)
            v.updatePadding(top = top, bottom = bottom)
            insets
        }
        // Forces a first insets pass so the padding is applied before any later inset change.
        ViewCompat.requestApplyInsets(contentRoot)

        // Настройка WebView (используем системный WebView)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Allows third-party cookies for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        CookieManager.setAcceptFileSchemeCookies(true)
        webView.setBackgroundColor(Color.BLACK)

        // Восстанавливаем cookies из SharedPreferences
        val authPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        // Cookies saved under auth_prefs are set for the shop origin before any page loads. flush
        // writes them to persistent storage.
        val savedCookies = authPrefs.getString("cookies", null)
        savedCookies?.let {
            cookieManager.setCookie("https://shop.example", it)
            cookieManager.flush()
        }

        // Включение JavaScript, DOM Storage и настройка WebView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // Включаем возможность авто-воспроизведения мультимедиа без жеста пользователя
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // Мост вызовов
        webView.addJavascriptInterface(CallJsBridge(this::requestMicPermissionFromJs), "BKProCallBridge")
        // JavascriptInterface methods are called on a WebView background thread. The callback
        // therefore switches to the UI thread before it touches activity state.
        webView.addJavascriptInterface(
            UiStateBridge { isOpen ->
                runOnUiThread {
                    chatOverlayOpen = isOpen
                    updateFabScrollUpVisibility()
                }
            },
            "BKProUiBridge"
        )
        webView.settings.apply {
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            // Разрешаем геолокацию из веб-слоя
            setGeolocationEnabled(true)
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Without an origin or a callback there is nothing to answer, so the prompt is
                // ignored.
                if (origin == null || callback == null) return
                // Разрешаем только для своего домена
                val isAllowed = try {
                    val host = Uri.parse(origin).host
                    host?.contains("shop.example") == true
                } catch (_: Throwable) { false }
                if (!isAllowed) {
                    // Denied with retain=false, so the WebView does not remember the decision.
                    callback.invoke(origin, false, false)
                    return
                }
                val hasFine = ActivityCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val hasCoarse = ActivityCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                // Either fine or coarse location is enough. retain=false makes the WebView ask
                // again on later prompts.
                if (hasFine || hasCoarse) {
                    callback.invoke(origin, true, false)
                } else {
                    pendingGeoOrigin = origin
                    pendingGeoCallback = callback
                    // Only fine location is requested. The stored origin and callback are answered
                    // in the REQUEST_LOCATION branch.
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_LOCATION
                    )
                }
            }

            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                // handled makes sure result is resolved once. Returning true tells the WebView
                // that the app shows the dialog itself. The dialog cannot be cancelled, so the OK
                // button is the only way to resolve it.
                var handled = false
                val dialog = AlertDialog.Builder(view.context)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        if (!handled) {
                            handled = true
                            result.confirm()
                        }
                    }
                    .setCancelable(false)
                    .create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                return true
            }

            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                // Same pattern as the alert. OK resolves the page's confirm with true and Cancel
                // with false, and handled stops a second resolution.
                var handled = false
                val dialog = AlertDialog.Builder(view.context)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        if (!handled) {
                            handled = true
                            result.confirm()
                        }
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        if (!handled) {
                            handled = true
                            result.cancel()
                        }
                    }
                    .setCancelable(false)
                    .create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                return true
            }

            override fun onJsPrompt(
                view: WebView,
                url: String,
                message: String,
                defaultValue: String,
                result: JsPromptResult
            ): Boolean {
                // The field starts with the page's default value. OK returns the edited text and
                // Cancel makes the page's prompt return null.
                val input = EditText(view.context)
                input.setText(defaultValue)
                var handled = false
                val dialog = AlertDialog.Builder(view.context)
                    .setTitle("Введите значение")
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        if (!handled) {
                            handled = true
                            result.confirm(input.text.toString())
                        }
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        if (!handled) {
                            handled = true
                            result.cancel()
                        }
                    }
                    .setCancelable(false)
                    .create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                return true
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A still-pending earlier callback is answered with null first, so the earlier
                // page request ends as cancelled instead of waiting forever.
                if (uploadMessage != null) {
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }
                uploadMessage = filePathCallback
                val intent = fileChooserParams.createIntent()
                try {
                    // The result is delivered to onActivityResult under FILECHOOSER_RESULT_CODE.
                    // If no app can take the intent, the callback is dropped and false tells the
                    // WebView that no chooser was shown.
                    startActivityForResult(intent, FILECHOOSER_RESULT_CODE)
                } catch (e: Exception) {
                    uploadMessage = null
                    return false
                }
                return true
            }
            // Разрешаем WebRTC доступ к камере/микрофону
            override fun onPermissionRequest(request: PermissionRequest) {
                // Runs on the UI thread, where onRequestPermissionsResult also runs, so the
                // pending media fields are read and written from one thread.
                runOnUiThread {
                    val resources = request.resources
                    val wantsVideo = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    val wantsAudio = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)

                    // Если WebView запросил что-то не из (камера, микрофон) — отклоняем
                    if (!wantsVideo && !wantsAudio) {
                        request.deny()
                        return@runOnUiThread
                    }

                    pendingMediaPermissionRequest = request
                    pendingMediaWantsVideo = wantsVideo
                    pendingMediaWantsAudio = wantsAudio
                    pendingMediaGrantedVideo = false
                    pendingMediaGrantedAudio = false

                    // Example: the page wants video and audio, camera is already held and the
                    // microphone is not. GrantedVideo becomes true, needed holds RECORD_AUDIO, and
                    // the request finishes in the REQUEST_MEDIA branch.
                    val needed = mutableListOf<String>()
                    if (wantsVideo) {
                        val hasCam = ActivityCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        if (hasCam) pendingMediaGrantedVideo = true else needed.add(Manifest.permission.CAMERA)
                    }
                    if (wantsAudio) {
                        val hasMic = ActivityCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        if (hasMic) pendingMediaGrantedAudio = true else needed.add(Manifest.permission.RECORD_AUDIO)
                    }

                    if (needed.isNotEmpty()) {
                        ActivityCompat.requestPermissions(this@MainActivity, needed.toTypedArray(), REQUEST_MEDIA)
                        return@runOnUiThread
                    }

                    // Все соответствующие runtime-разрешения уже есть — выдаём только нужное в PermissionRequest
                    val allowed = mutableListOf<String>()
                    // A resource is granted only when it was both asked for and backed by a held
                    // runtime permission. Exceptions from grant are swallowed.
                    if (pendingMediaWantsVideo && pendingMediaGrantedVideo) allowed.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    if (pendingMediaWantsAudio && pendingMediaGrantedAudio) allowed.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    if (allowed.isNotEmpty()) {
                        try { request.grant(allowed.toTypedArray()) } catch (_: Throwable) {}
                    } else {
                        request.deny()
                    }

                    // очистка состояния
                    pendingMediaPermissionRequest = null
                    pendingMediaWantsVideo = false
                    pendingMediaWantsAudio = false
                    pendingMediaGrantedVideo = false
                    pendingMediaGrantedAudio = false
                }
            }
        }

// Слушатель загрузок
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val mime = mimetype?.lowercase() ?: ""
            if (url.endsWith(".pdf", true) || mime.contains("application/pdf")) {
                showPdfChoice(url, userAgent, contentDisposition)
            } else if (isXlsxUrl(url, mimetype)) {
                showXlsxChoice(url, userAgent, contentDisposition)
            } else {
                enqueueDownload(url, userAgent, mimetype, contentDisposition)
            }
        }

        // Устанавливаем кастомный WebViewClient
        webView.webViewClient = MainWebViewClient(progressBar, overlayView, this, webView)

        // Если пришёл extra url
        val extraUrl = intent.getStringExtra("EXTRA_URL")
        if (!handleExtraUrl(extraUrl, webView)) {
            handleDeepLink(intent)
        }

        // Разовая фоновая синхронизация бонусных данных
        try {
            val oneTime = OneTimeWorkRequest.Builder(BonusSyncWorker::class.java).build()
            WorkManager.getInstance(this).enqueue(oneTime)
        } catch (_: Throwable) {
            // Игнорируем: фоновые задачи не критичны
        }
    }

    /**
     * Fetches a plain-text version on the IO dispatcher and compares it to currentVersion by
     * string inequality, not by ordering. Any different non-blank value shows the dialog, so a
     * remote 1.8.3 against a current 1.8.4 still offers an update. The dialog is shown on the main
     * thread, and network or read errors are only printed.
     */
    private fun checkForUpdate() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("https://shop.example/catalog/pro/app/version.txt")
                val remoteVersion = url.readText().trim()
                if (remoteVersion.isNotBlank() && remoteVersion != currentVersion) {
                    withContext(Dispatchers.Main) {
                        showUpdateDialog(remoteVersion)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showUpdateDialog(latestVersion: String) {
        AlertDialog.Builder(this)
            .setTitle("Доступно обновление")
            .setMessage("Текущая версия: $currentVersion\nНовая версия: $latestVersion")
            .setPositiveButton("Обновить") { _, _ ->
                downloadAndInstallApk()
            }
            .setNegativeButton("Позже", null)
            .show()
    }

    /**
     * The APK goes to the app-specific external Downloads directory. Any earlier file with the
     * same name is deleted first, and downloadApkFile then runs on the IO dispatcher.
     */
    private fun downloadAndInstallApk() {
        val apkUrl = URL("https://shop.example/catalog/pro/app/BKPro.apk")
        val apkFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BKPro.apk")

        // Удалить старый файл, если он существует
        if (apkFile.exists()) {
            apkFile.delete()
        }

        CoroutineScope(Dispatchers.IO).launch {
            downloadApkFile(apkUrl, apkFile, this@MainActivity)
        }
    }

    /**
     * The page is first asked to open its chat sidebar, and that answer arrives asynchronously.
     * Only if nothing opened does Back do more: a direct chat goes to the chat list, otherwise the
     * WebView goes back in history, and with no history the default handling runs. currentUrl is
     * read before the script runs.
     */
    override fun onBackPressed() {
        val wv = findViewById<WebView>(R.id.webview)
        val currentUrl = wv.url
        openChatSidebarIfPossible(wv) { opened ->
            if (!opened) {
                if (isDirectChatUrl(currentUrl)) {
                    wv.loadUrl("https://shop.example/catalog/pro/chat/")
                } else if (wv.canGoBack()) {
                    wv.goBack()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Example: a URL under /catalog/pro/chat/ that names a room returns true, the exact chat-list
     * URL returns false, and a null or blank URL returns false.
     */
    private fun isDirectChatUrl(url: String?): Boolean {
        val u = url ?: return false
        // The chat list itself is not a direct chat, so Back there goes on to history or leaves.
        return u.isNotBlank() && u.contains("/catalog/pro/chat") && u != "https://shop.example/catalog/pro/chat/"
    }

    /**
     * The script first tries a native openSidebar API on the top document, then on each iframe's
     * document. Cross-origin access throws and is caught. For an iframe whose src looks like a
     * chat page, it posts an open message and reports true without any confirmation. ${"$"} puts a
     * literal dollar sign into the regex inside the Kotlin raw string.
     */
    private fun openChatSidebarIfPossible(webView: WebView, onResult: (Boolean) -> Unit) {
        val js = """
            (function() {
              try {
                var openInDoc = function(doc) {
                  if (!doc) return false;
                  var nativeApi = doc.defaultView && doc.defaultView.BKPRO_CHAT_NATIVE;
                  if (nativeApi && typeof nativeApi.openSidebar === 'function') {
                    try { return !!nativeApi.openSidebar(); } catch (e) {}
                  }
                  return false;
                };
                if (openInDoc(document)) return true;
                var frames = document.querySelectorAll('iframe');
                for (var i = 0; i < frames.length; i++) {
                  var frame = frames[i];
                  var src = String(frame.getAttribute('src') || frame.src || '');
                  var isChatFrame = /\/catalog\/pro\/chat(\/|\?|${"$"})/.test(src);
                  try {
                    var doc = frame.contentWindow && frame.contentWindow.document;
                    if (openInDoc(doc)) return true;
                  } catch (e) {}
                  if (isChatFrame && frame.contentWindow) {
                    try {
                      frame.contentWindow.postMessage({type: 'bkproChatOpenSidebar'}, window.location.origin);
                    } catch (e) {}
                    return true;
                  }
                }
              } catch (e) {}
              return false;
            })();
        """.trimIndent()
        // evaluateJavascript hands back the JSON-encoded result, so only the text true counts as
        // opened. null, false and any error all count as not opened.
        webView.evaluateJavascript(js) { value ->
            val normalized = value?.trim()?.lowercase().orEmpty()
            onResult(normalized == "true")
        }
    }

    /**
     * Each branch is chosen by request code and returns on its own. Only an unmatched code reaches
     * super and the storage-permission check below.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_LOCATION) {
            // The pending pair is read and cleared before the callback runs, so a prompt that
            // arrives during the callback is not wiped. Only fine location was requested, so the
            // first result decides. An empty result, as when the dialog is interrupted, counts as
            // denied.
            val origin = pendingGeoOrigin
            val callback = pendingGeoCallback
            pendingGeoOrigin = null
            pendingGeoCallback = null
            if (callback != null && origin != null) {
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                // Возвращаем результат текущему origin'у
                callback.invoke(origin, granted, false)
            }
            return
        } else if (requestCode == REQUEST_RECORD_AUDIO) {
            // Success shows a toast. Denial or an empty result shows a dialog explaining that
            // recording is needed.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Разрешение на микрофон получено", Toast.LENGTH_SHORT).show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("Для использования микрофона нужно разрешить запись звука.")
                    .setPositiveButton("OK", null)
                    .show()
            }
            return
        }
        if (requestCode == REQUEST_MEDIA) {
            val pending = pendingMediaPermissionRequest
            if (pending != null) {
                // Обновляем состояние выданных разрешений
                for (i in permissions.indices) {
                    val p = permissions[i]
                    if (p == Manifest.permission.CAMERA) pendingMediaGrantedVideo = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
                    if (p == Manifest.permission.RECORD_AUDIO) pendingMediaGrantedAudio = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
                }
                val allowed = mutableListOf<String>()
                if (pendingMediaWantsVideo && pendingMediaGrantedVideo) allowed.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                if (pendingMediaWantsAudio && pendingMediaGrantedAudio) allowed.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                if (allowed.isNotEmpty()) {
                    try { pending.grant(allowed.toTypedArray()) } catch (_: Throwable) {}
                } else {
                    pending.deny()
                }
            }
            // The state is cleared even when no request was pending.
            pendingMediaPermissionRequest = null
            pendingMediaWantsVideo = false
            pendingMediaWantsAudio = false
            pendingMediaGrantedVideo = false
            pendingMediaGrantedAudio = false
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 comes from the storage request in onCreate. A denial explains that updates need
        // write access, and an empty result shows nothing.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("Для загрузки обновлений приложению нужно разрешение на запись в память.")
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }

    // Запросить разрешение на микрофон из JS, если не выдано
    fun requestMicPermissionFromJs() {
        // Returns without a prompt when the microphone is already granted. Otherwise the answer is
        // handled in the REQUEST_RECORD_AUDIO branch.
        val granted = androidx.core.content.ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQUEST_RECORD_AUDIO
        )
    }

    override fun onResume() {
        super.onResume()
        // Hides any loading overlay left visible while the activity was in the background. All of
        // the app's notifications are cleared, and any failure to clear them is ignored.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<View>(R.id.overlayView).visibility = View.GONE
        try {
            NotificationManagerCompat.from(this).cancelAll()
        } catch (_: Throwable) {
        }
    }

    private fun updateFabScrollUpVisibility(currentScrollY: Int? = null) {
    }

    /**
     * Multi-select results in clipData take precedence over the single data URI. A cancelled
     * chooser, or one with no data, passes null, which the page sees as a cancelled choice. The
     * callback is cleared either way.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILECHOOSER_RESULT_CODE) {
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Поддержка мультивыбора
                val clip = data.clipData
                results = if (clip != null) {
                    Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                } else {
                    data.data?.let { arrayOf(it) }
                }
            }
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent. The routing matches onCreate:
        // EXTRA_URL first, then the deep link.
        setIntent(intent)
        try { NotificationManagerCompat.from(this).cancelAll() } catch (_: Throwable) {}
        val wv = findViewById<WebView>(R.id.webview)

        val extraUrl = intent.getStringExtra("EXTRA_URL")
        if (!handleExtraUrl(extraUrl, wv)) {
            handleDeepLink(intent)
        }
    }

    /**
     * Returns false for a blank extra, and for a non-chat URL outside the shop's https hosts, so
     * the caller falls back to handleDeepLink. A chat route is stored with the counter reset and
     * the first attempt runs at once.
     */
    private fun handleExtraUrl(extraUrl: String?, webView: WebView): Boolean {
        if (extraUrl.isNullOrBlank()) return false
        val route = parseChatWidgetRoute(extraUrl)
        if (route == null) {
            if (!isShopHostUrl(extraUrl)) return false
            webView.loadUrl(extraUrl)
            return true
        }
        pendingChatWidgetRoute = route
        pendingChatWidgetAttempts = 0
        tryOpenPendingChatWidget(webView)
        return true
    }

    /**
     * Needs https and a host equal to the shop domain or ending in a dot plus that domain. An http
     * URL fails, a subdomain passes, and a host such as myshop followed by the domain fails
     * because the dot is missing. Parse errors return false.
     */
    private fun isShopHostUrl(rawUrl: String): Boolean {
        return try {
            val uri = Uri.parse(rawUrl)
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false
            uri.scheme.equals("https", ignoreCase = true) &&
                (host == "shop.example" || host.endsWith(".shop.example"))
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * A URL counts as a chat link when deeplink_type is chat_widget in any case, or when its path
     * contains the chat path. Example: the chat path with room_id=42 gives roomId 42 and a catalog
     * fallback with deeplink_type=chat_widget&roomId=42. Non-chat URLs and parse errors return
     * null.
     */
    private fun parseChatWidgetRoute(rawUrl: String): ChatWidgetRoute? {
        return try {
            val uri = Uri.parse(rawUrl)
            val path = uri.path.orEmpty()
            val deepLinkType = uri.getQueryParameter("deeplink_type").orEmpty()
            val isChatWidgetIntent = deepLinkType.equals("chat_widget", ignoreCase = true) || path.contains("/catalog/pro/chat")
            if (!isChatWidgetIntent) return null

            val roomId = uri.getQueryParameter("roomId") ?: uri.getQueryParameter("room_id")
            val fallbackUriBuilder = Uri.parse("https://shop.example/catalog/pro/")
                .buildUpon()
                .appendQueryParameter("deeplink_type", "chat_widget")
                .apply {
                    if (!roomId.isNullOrBlank()) {
                        appendQueryParameter("roomId", roomId)
                    }
                }
            ChatWidgetRoute(
                roomId = roomId,
                fallbackUrl = fallbackUriBuilder.build().toString()
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Does nothing when no route is pending. Backslashes are escaped first so that the backslashes
     * added for quotes and line breaks are not doubled. The value can then sit inside the
     * single-quoted JS literal.
     */
    internal fun tryOpenPendingChatWidget(webView: WebView) {
        val route = pendingChatWidgetRoute ?: return
        // Экранируем значение для вставки в JS-строку в одинарных кавычках
        val safeRoomId = route.roomId
            ?.replace("\\", "\\\\")
            ?.replace("'", "\\'")
            ?.replace("\n", "\\n")
            ?.replace("\r", "\\r")
            .orEmpty()
        // The script gives the widget frame the roomId and clicks the launcher unless the root
        // already has the open class. It then posts an open message to the first chat iframe and
        // returns true. With no chat iframe it returns whether the widget frame exists.
        val js = """
            (function() {
              try {
                var roomId = '${safeRoomId}';
                var ensureRoomId = function(raw) {
                  var src = String(raw || '');
                  if (!roomId) return src;
                  try {
                    var u = new URL(src, window.location.origin);
                    u.searchParams.set('roomId', roomId);
                    return u.toString();
                  } catch (e) {
                    var sep = src.indexOf('?') === -1 ? '?' : '&';
                    return src + sep + 'roomId=' + encodeURIComponent(roomId);
                  }
                };
                var widgetFrame = document.getElementById('bkpro-chat-widget-frame');
                if (widgetFrame) {
                  var base = widgetFrame.getAttribute('src') || widgetFrame.getAttribute('data-src') || '/catalog/pro/chat/?embed=1&public=1';
                  var next = ensureRoomId(base);
                  widgetFrame.setAttribute('data-src', next);
                  widgetFrame.setAttribute('src', next);
                }
                var launcher = document.getElementById('bkpro-chat-widget-launcher');
                var html = document.documentElement;
                var opened = !!(html && html.classList && html.classList.contains('bkpro-chat-widget-open'));
                if (!opened && launcher) {
                  try { launcher.click(); } catch (e) {}
                }
                var frames = document.querySelectorAll('iframe');
                for (var i = 0; i < frames.length; i++) {
                  var frame = frames[i];
                  var src = String(frame.getAttribute('src') || frame.getAttribute('data-src') || frame.src || '');
                  var isChatFrame = (frame.id === 'bkpro-chat-widget-frame') || /\/catalog\/pro\/chat(\/|\?|${'$'})/.test(src);
                  if (!isChatFrame) continue;
                  if (roomId) {
                    frame.setAttribute('src', ensureRoomId(src || '/catalog/pro/chat/?embed=1&public=1'));
                  }
                  try {
                    if (frame.contentWindow) {
                      frame.contentWindow.postMessage({type:'bkproChatOpenSidebar'}, '*');
                    }
                  } catch (e) {}
                  return true;
                }
                return !!widgetFrame;
              } catch (e) {
                return false;
              }
            })();
        """.trimIndent()

        // Retry trace: a failure at counter 0 schedules a try after 300 ms. At counter 1 the
        // fallback is loaded if the page is not already on it. Each later failure waits 700 ms. At
        // counter 6 the fallback is ensured and the route dropped. That gives seven evaluations
        // over about 3.8 s.
        webView.evaluateJavascript(js) { value ->
            val normalized = value?.trim()?.lowercase().orEmpty()
            val ok = normalized == "true"
            if (ok) {
                pendingChatWidgetRoute = null
                pendingChatWidgetAttempts = 0
                return@evaluateJavascript
            }

            val nextAttempt = pendingChatWidgetAttempts
            if (nextAttempt == 1 && webView.url != route.fallbackUrl) {
                webView.loadUrl(route.fallbackUrl)
            }
            if (nextAttempt >= 6) {
                if (webView.url != route.fallbackUrl) {
                    webView.loadUrl(route.fallbackUrl)
                }
                pendingChatWidgetRoute = null
                pendingChatWidgetAttempts = 0
                return@evaluateJavascript
            }
            pendingChatWidgetAttempts = nextAttempt + 1
            webView.postDelayed({ tryOpenPendingChatWidget(webView) }, if (nextAttempt < 1) 300L else 700L)
        }
    }


    /**
     * Returns true only when the archive's signer list equals the installed app's list element by
     * element, in the same order. An archive that cannot be parsed, or a missing signer list on
     * either side, returns false. API 28 and up compare apkContentsSigners, and older versions
     * compare the legacy signatures.
     */
    internal fun isSignatureValid(apkFile: File): Boolean {
        val pm = packageManager
        // До Android 9 подписи архива доступны только через GET_SIGNATURES
        @Suppress("DEPRECATION")
        val archiveFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val info = pm.getPackageArchiveInfo(apkFile.path, archiveFlags)
        if (info == null) return false
        val currentSigners: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signingInfo = pkgInfo.signingInfo
            signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }
        val downloadedSigners: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        if (currentSigners == null || downloadedSigners == null) return false
        return currentSigners.contentEquals(downloadedSigners)
    }

    /**
     * Обработка глубоких ссылок: путь конвертируется в https://shop.example/...
     * и показывается overlay так же, как при открытии по HTTPS.
     */
    private fun handleDeepLink(intent: Intent?) {
        // A bkpro host becomes the first path segment of a shop https URL, and the encoded query
        // is kept. Any other data, including an https link or no data at all, loads the catalog
        // root instead of the link. Both paths show the loading overlay first.
        val wv = findViewById<WebView>(R.id.webview)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val overlayView = findViewById<View>(R.id.overlayView)

        var url: String = intent?.data?.toString() ?: ""
        val data = intent?.data
        if (data != null && data.scheme == "bkpro") {
            val hostPart = data.host ?: ""  // например "catalog"
            val pathPart = data.encodedPath ?: ""  // например "/pro/install/"
            val fullPath = listOf(hostPart.trim(), pathPart.trimStart('/'))
                .filter { it.isNotEmpty() }
                .joinToString(separator = "/")
                .let { "/$it" }
            // Сохраняем завершающий слэш, если путь заканчивается на '/'
            val fixedPath = if (url.endsWith("/") && !fullPath.endsWith("/")) "$fullPath/" else fullPath
            val query = data.encodedQuery
            val newUrl = if (!query.isNullOrBlank()) {
                "https://shop.example$fixedPath?$query"
            } else {
                "https://shop.example$fixedPath"
            }
            url = newUrl

            // Показываем overlay и грузим конвертированный url
            progressBar.visibility = View.VISIBLE
            overlayView.visibility = View.VISIBLE
            wv.loadUrl(url)
        } else {
            // прочие ссылки — обычная загрузка
            progressBar.visibility = View.VISIBLE
            overlayView.visibility = View.VISIBLE
            wv.loadUrl("https://shop.example/catalog/pro/")
        }
    }

    private fun openXlsxViewer(url: String) {
        val i = Intent(this, XlsxViewerActivity::class.java)
        // The viewer activity gets only the URL. Cookies and the user agent are not passed.
        i.putExtra(XlsxViewerActivity.EXTRA_URL, url)
        startActivity(i)
    }

    private fun openPdfViewer(url: String) {
        val i = Intent(this, PdfViewerActivity::class.java)
        i.putExtra(PdfViewerActivity.EXTRA_URL, url)
        startActivity(i)
    }

    /**
     * Suffix checks see the whole URL, so a query after .xlsx defeats them. The MIME check matches
     * any type containing spreadsheet or excel; for example, application/vnd.ms-excel matches.
     */
    internal fun isXlsxUrl(url: String, mimeType: String?): Boolean {
        if (url.endsWith(".xlsx", true) || url.endsWith(".xls", true)) return true
        val mt = mimeType?.lowercase() ?: ""
        return mt.contains("spreadsheet") || mt.contains("excel")
    }

    /**
     * Every choice, and cancelling the dialog with Back, hides the loading overlay. Download
     * passes the xlsx MIME type even for .xls files, so that type is set on the request and drives
     * the extension fallback in resolveDownloadFileName.
     */
    internal fun showXlsxChoice(url: String, userAgent: String?, contentDisposition: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        builder.setMessage("Открыть для просмотра или скачать?")
        builder.setPositiveButton("Открыть") { _, _ ->
            hideLoadingOverlay()
            openXlsxViewer(url)
        }
        builder.setNegativeButton("Скачать") { _, _ ->
            hideLoadingOverlay()
            enqueueDownload(url, userAgent, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", contentDisposition)
        }
        builder.setNeutralButton("Отмена") { _, _ ->
            hideLoadingOverlay()
        }
        val dialog = builder.create()
        dialog.setOnCancelListener { hideLoadingOverlay() }
        dialog.show()
    }

    /**
     * Same flow as the spreadsheet choice, with application/pdf as the download type.
     */
    internal fun showPdfChoice(url: String, userAgent: String?, contentDisposition: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        builder.setMessage("Открыть для просмотра или скачать?")
        builder.setPositiveButton("Открыть") { _, _ ->
            hideLoadingOverlay()
            openPdfViewer(url)
        }
        builder.setNegativeButton("Скачать") { _, _ ->
            hideLoadingOverlay()
            enqueueDownload(url, userAgent, "application/pdf", contentDisposition)
        }
        builder.setNeutralButton("Отмена") { _, _ ->
            hideLoadingOverlay()
        }
        val dialog = builder.create()
        dialog.setOnCancelListener { hideLoadingOverlay() }
        dialog.show()
    }

    /**
     * Assumes the xlsx MIME type and no Content-Disposition.
     */
    private fun enqueueDownload(url: String, userAgent: String?) {
        enqueueDownload(url, userAgent, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", null)
    }

    private fun enqueueDownload(url: String, userAgent: String?, mime: String?) {
        enqueueDownload(url, userAgent, mime, null)
    }

    /**
     * Forwards the WebView's cookies for this URL and its user agent, so downloads that need a
     * login get the same session as the page. The sanitized name is used both as the notification
     * title and as the file in the public Downloads directory. If the request cannot be built, a
     * toast is shown and nothing is queued.
     */
    private fun enqueueDownload(url: String, userAgent: String?, mime: String?, contentDisposition: String?) {
        // DownloadManager takes only http and https addresses, so a data: file is refused.
        val request = try {
            DownloadManager.Request(Uri.parse(url))
        } catch (e: IllegalArgumentException) {
            Toast.makeText(applicationContext, "Не удалось скачать файл", Toast.LENGTH_LONG).show()
            return
        }
        request.setMimeType(mime)
        val filename = resolveDownloadFileName(url, contentDisposition, mime)
        if (!userAgent.isNullOrBlank()) {
            request.addRequestHeader("User-Agent", userAgent)
        }
        val cookie = CookieManager.getInstance().getCookie(url)
        if (!cookie.isNullOrBlank()) request.addRequestHeader("Cookie", cookie)
        request.setDescription("Загрузка файла...")
        request.setTitle(filename)
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        Toast.makeText(applicationContext, "Загрузка началась", Toast.LENGTH_LONG).show()
    }

    private fun resolveDownloadFileName(url: String, contentDisposition: String?, mime: String?): String {
        // Starts from the platform's guess. Names ending in a server-script or generic extension
        // are replaced by the first non-blank query value among filename, fileName, name, file and
        // download, after decoding and dropping any directory part. Example: a guess of
        // download.php with name=a/b/report gives report. With application/pdf, that becomes
        // report.pdf below.
        val guessed = URLUtil.guessFileName(url, contentDisposition, mime).trim()
        var current = guessed
        val parsed = Uri.parse(url)
        val lower = current.lowercase(Locale.ROOT)
        val obviousGeneric = lower.endsWith(".bin") || lower.endsWith(".php") ||
            lower.endsWith(".aspx") || lower.endsWith(".jsp") || lower.endsWith(".html")
        if (obviousGeneric) {
            val byQuery = listOf("filename", "fileName", "name", "file", "download")
                .asSequence()
                .mapNotNull { key -> parsed.getQueryParameter(key) }
                .map { value ->
                    val decoded = Uri.decode(value)
                    decoded.substringAfterLast('/').substringAfterLast('\\')
                }
                .firstOrNull { it.isNotBlank() }
            if (!byQuery.isNullOrBlank()) {
                current = byQuery
            }
        }
        val noExtension = current.substringAfterLast('.', "").isBlank()
        val byMime = preferredExtension(mime)
        val genericLike = current.lowercase(Locale.ROOT).endsWith(".bin")
        // With .bin or no extension, the name is rebuilt. A name with no extension keeps its base,
        // otherwise a digit-only fileId gives attachment_<id>, and failing that the current time
        // in milliseconds is used. Example: a guess of x.bin, fileId=123 and the xlsx type gives
        // attachment_123.xlsx. Without a known MIME extension, .bin is used.
        if (genericLike || noExtension) {
            // A non-digit fileId is dropped. An empty one passes the digit check but is then
            // treated as blank.
            val fileId = parsed.getQueryParameter("fileId")?.takeIf { id -> id.all { it.isDigit() } }
            val suffix = if (!genericLike && current.isNotBlank()) {
                current.substringBeforeLast('.').ifBlank { "attachment_${System.currentTimeMillis()}" }
            } else if (!fileId.isNullOrBlank()) {
                "attachment_$fileId"
            } else {
                "attachment_${System.currentTimeMillis()}"
            }
            current = if (!byMime.isNullOrBlank()) {
                "$suffix.$byMime"
            } else {
                "$suffix.bin"
            }
        }
        // Characters not allowed in file names are replaced with underscores.
        return current.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    private fun preferredExtension(mime: String?): String? {
        // Parameters after ';' are dropped, so application/pdf; charset=binary gives pdf. Blank
        // input gives null. Other types use MimeTypeMap, which may also return null.
        val normalized = mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) ?: ""
        if (normalized.contains("application/pdf")) return "pdf"
        if (normalized.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) return "xlsx"
        if (normalized.contains("application/vnd.ms-excel")) return "xls"
        if (normalized.isBlank()) return null
        return android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(normalized)
    }

    /**
     * Exposes only setChatOpen to the page. The values 1 and true, in any case, mean open;
     * anything else, including null, means closed.
     */
    private class UiStateBridge(
        private val onChatOpenChanged: (Boolean) -> Unit
    ) {
        @JavascriptInterface
        fun setChatOpen(value: String?) {
            onChatOpenChanged(value == "1" || value.equals("true", ignoreCase = true))
        }
    }

    /**
     * Called when a choice dialog closes, so the overlay shown while a load was starting does not
     * stay over the page.
     */
    fun hideLoadingOverlay() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<View>(R.id.overlayView).visibility = View.GONE
    }
}
