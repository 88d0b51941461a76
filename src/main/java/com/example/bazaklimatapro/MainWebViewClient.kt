/*
 * Reacts to page events in the app's main WebView. When a page finishes, it hides the loading
 * views and injects a script that reports the chat widget's open state to the host's
 * BKProUiBridge. On /catalog/pro/ pages it also stores changed cookies and the page's session id
 * in auth_prefs, queues BonusSyncWorker when the cookies change and starts an auth sync on an IO
 * coroutine. The chat page also hands the cookies to CallManager and may prompt once for the
 * microphone. When the WebView offers a link navigation, special schemes, document links and promo
 * basket links are handled here and everything else is loaded by the WebView.
 */
package com.example.bazaklimatapro

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.example.bazaklimatapro.call.CallManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MainWebViewClient(
    private val progressBar: ProgressBar,
    private val overlayView: View,
    private val activity: MainActivity,
    private val webView: WebView
) : WebViewClient() {
    /**
     * Runs after each page load and takes the steps below in order. The /catalog/pro/ checks are
     * plain substring tests, so a URL such as .../catalog/pro/chat/ passes all three blocks:
     * cookie save, auth sync and chat setup.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        progressBar.visibility = View.GONE
        overlayView.visibility = View.GONE
        // Runs on every finished page. The script's marker element makes a second injection into
        // the same document return early instead of binding twice.
        injectWebViewUiFixes(view)

        // если пришли чат-виджет ссылкой — откроем его
        view?.let { v ->
            if (activity.pendingChatWidgetRoute != null) {
                // Posted instead of called directly, so the open attempt runs after this callback
                // returns. What to do with the pending route is left to tryOpenPendingChatWidget.
                v.post {
                    activity.tryOpenPendingChatWidget(v)
                }
            }
        }

        if (url?.contains("/catalog/pro/") == true) {
            val cookieManager = CookieManager.getInstance()
            // getCookie gives null when there are no cookies for that origin, which skips both the
            // save and the worker below.
            val cookies = cookieManager.getCookie("https://shop.example")
            val prefs = activity.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            val existingCookies = prefs.getString("cookies", null)

            // Comparing with the stored string means the worker is queued only when the cookie
            // header changes, not on every /pro page load. A first visit, with nothing stored yet,
            // always counts as a change.
            if (cookies != null && cookies != existingCookies) {
                prefs.edit().putString("cookies", cookies).apply()
                // flush writes the in-memory cookie store to disk so the cookies survive a process
                // restart.
                cookieManager.flush()

                // A plain enqueue is not unique work, so two cookie changes in quick succession
                // queue two separate syncs.
                WorkManager.getInstance(activity).enqueue(
                    OneTimeWorkRequest.Builder(BonusSyncWorker::class.java).build()
                )
            }

            // синхронизируем sessid при каждом заходе в /pro
            syncSessidFromWebView(webView)
        }

        // синхронизируем авторизацию через whoami
        if (url?.contains("/catalog/pro/") == true) {
            // Runs on every /catalog/pro/ page load, whether or not the cookies changed above.
            syncAuthFromWhoami()
        }

        // Chat-страница: коннект к звонкам + (1 раз) запрос микрофона
        if (url?.contains("/catalog/pro/chat") == true) {
            val cookieManager = CookieManager.getInstance()
            val cookies = cookieManager.getCookie("https://shop.example")
            // Called on each chat page load with the current cookie header, which may be null.
            CallManager.get().connectIfPossible(cookies)

            // запрашиваем микрофон, только если нет отложенного запроса разрешения от страницы
            if (activity.pendingMediaPermissionRequest == null && shouldAskMicPermissionOnce()) {
                // The flag is written before the dialog appears, so the prompt is not shown again
                // even if the user dismisses it or the page reloads meanwhile.
                markMicPermissionAsked()
                // The result arrives through the activity's permission result callback under the
                // request code REQUEST_RECORD_AUDIO.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    activity.REQUEST_RECORD_AUDIO
                )
            }
        }

        super.onPageFinished(view, url)
    }

    /**
     * The script first adds a meta marker so repeat injections return early. For about six seconds
     * (20 retries 300 ms apart, after one immediate try) it binds click listeners to the chat
     * launcher and close button and a MutationObserver on the overlay's style and class, each
     * guarded by a property flag. Every check calls setChatOpen with '1' if the html element has
     * the open class or the overlay is laid out and not hidden by display, visibility or opacity,
     * else with '0'. Clicks report 60 ms later, so the state is read after the widget's own
     * handlers run.
     */
    private fun injectWebViewUiFixes(view: WebView?) {
        if (view == null) return
        val script = """
            (function () {
              try {
                var bridgeId = 'bkpro-app-chat-bridge';
                if (document.getElementById(bridgeId)) return;
                var marker = document.createElement('meta');
                marker.id = bridgeId;
                (document.head || document.documentElement).appendChild(marker);
                var sendState = function () {
                  try {
                    var overlay = document.getElementById('bkpro-chat-widget-overlay');
                    var html = document.documentElement;
                    var byClass = !!(html && html.classList && html.classList.contains('bkpro-chat-widget-open'));
                    var byOverlay = false;
                    if (overlay) {
                      var st = window.getComputedStyle ? window.getComputedStyle(overlay) : null;
                      var visible = !!overlay.offsetParent || (overlay.offsetWidth > 0 && overlay.offsetHeight > 0);
                      var shown = !st || (st.display !== 'none' && st.visibility !== 'hidden' && st.opacity !== '0');
                      byOverlay = visible && shown;
                    }
                    var open = byClass || byOverlay;
                    if (window.BKProUiBridge && typeof window.BKProUiBridge.setChatOpen === 'function') {
                      window.BKProUiBridge.setChatOpen(open ? '1' : '0');
                    }
                  } catch (e) {}
                };
                var bindEvents = function () {
                  var launcher = document.getElementById('bkpro-chat-widget-launcher');
                  var closeBtn = document.getElementById('bkpro-chat-widget-close');
                  if (launcher && !launcher.__bkproBridgeBound) {
                    launcher.__bkproBridgeBound = true;
                    launcher.addEventListener('click', function () { setTimeout(sendState, 60); }, true);
                  }
                  if (closeBtn && !closeBtn.__bkproBridgeBound) {
                    closeBtn.__bkproBridgeBound = true;
                    closeBtn.addEventListener('click', function () { setTimeout(sendState, 60); }, true);
                  }
                  var overlay = document.getElementById('bkpro-chat-widget-overlay');
                  if (overlay && !overlay.__bkproBridgeObserved) {
                    overlay.__bkproBridgeObserved = true;
                    var mo = new MutationObserver(function () { sendState(); });
                    mo.observe(overlay, { attributes: true, attributeFilter: ['style', 'class'] });
                  }
                };
                var retries = 0;
                var tryBind = function () {
                  bindEvents();
                  sendState();
                  if (retries < 20) {
                    retries += 1;
                    setTimeout(tryBind, 300);
                  }
                };
                tryBind();
              } catch (e) {}
            })();
        """.trimIndent()

        // No result callback is needed, since the script reports only through the bridge.
        view.evaluateJavascript(script, null)
    }

    /**
     * Returns true only on Android 13 or newer, while POST_NOTIFICATIONS is still not granted and
     * markNotificationPermissionAsked has not yet set the push_prefs flag. Older versions have no
     * runtime prompt for it, so they get false.
     */
    fun shouldAskNotificationPermissionOnce(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        if (granted) return false

        val prefs = activity.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
        return !prefs.getBoolean("asked_notifications", false)
    }

    /**
     * Same one-time rule as the notification check, keyed on the mic_prefs flag, but without an
     * API level check.
     */
    private fun shouldAskMicPermissionOnce(): Boolean {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return false
        val prefs = activity.getSharedPreferences("mic_prefs", Context.MODE_PRIVATE)
        return !prefs.getBoolean("asked_mic_chat", false)
    }

    private fun markMicPermissionAsked() {
        activity.getSharedPreferences("mic_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("asked_mic_chat", true).apply()
    }

    fun markNotificationPermissionAsked() {
        val prefs = activity.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("asked_notifications", true).apply()
    }

    private fun syncAuthFromWhoami() {
        // Runs syncAuthFromWhoamiBody on the IO dispatcher, off the UI thread, and passes this
        // client along with the activity.
        CoroutineScope(Dispatchers.IO).launch {
            syncAuthFromWhoamiBody(activity, this@MainWebViewClient)
        }
    }

    // берём bitrix sessid со страницы и сохраняем в auth_prefs
    private fun syncSessidFromWebView(webView: WebView) {
        val js = """(window.BX && BX.bitrix_sessid) ? BX.bitrix_sessid() : ''""".trimIndent()

        // evaluateJavascript returns the result JSON-encoded, so a session id abc arrives wrapped
        // in double quotes, which the trims strip. An undefined result arrives as the text null,
        // hence the check below.
        webView.evaluateJavascript(js) { value ->
            val sessid = value
                ?.trim()
                ?.trim('"')
                .orEmpty()

            // A missing id leaves the stored sessid as it was instead of clearing it.
            if (sessid.isNotBlank() && sessid != "null") {
                activity.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("sessid", sessid)
                    .apply()
            }
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
    }

    /**
     * Shows the loading views first. A branch that handles the URL itself calls hideLoadingOverlay
     * and returns true; false lets the WebView load the URL, and onPageFinished hides the views.
     * Branches are tried in order, so a tel: link ending in .pdf goes to the dialer, not to the
     * PDF choice.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        progressBar.visibility = View.VISIBLE
        overlayView.visibility = View.VISIBLE
        val url = request.url.toString()
        // The header may be missing; the null is passed on to the choosers as it is.
        val userAgent = request.requestHeaders?.get("User-Agent")

        return when {
            url.startsWith("intent://") -> {
                try {
                    // A page's link may only open what a browser may: no named component or selector.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                    // Throws ActivityNotFoundException when nothing can handle the intent, and the
                    // catch turns that into a toast instead of a crash.
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, "Нет подходящего приложения", Toast.LENGTH_SHORT).show()
                }
                activity.hideLoadingOverlay()
                true
            }

            url.startsWith("maps:") || url.startsWith("yandexmaps:") -> {
                try {
                    // Uri.parse does not validate, so a malformed link can fail only at
                    // startActivity, inside the try.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, "Нет приложения для карт", Toast.LENGTH_SHORT).show()
                }
                activity.hideLoadingOverlay()
                true
            }

            (url.startsWith("tel:") || url.startsWith("whatsapp:") || url.startsWith("tg:") ||
                    url.startsWith("mailto:") || url.startsWith("sms:") || url.startsWith("geo:") ||
                    url.startsWith("market:")) -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, "Нет подходящего приложения для ссылки", Toast.LENGTH_SHORT).show()
                }
                activity.hideLoadingOverlay()
                true
            }

            // Only the end of the whole URL counts, so a link such as file.pdf?v=2 fails this test
            // and falls through to the later checks.
            url.endsWith(".pdf", ignoreCase = true) -> {
                activity.showPdfChoice(url, userAgent, null)
                activity.hideLoadingOverlay()
                true
            }

            // Checked after the PDF test, so a URL matching both goes to the PDF choice.
            activity.isXlsxUrl(url, null) -> {
                activity.showXlsxChoice(url, userAgent, null)
                activity.hideLoadingOverlay()
                true
            }

            url.contains("/basket/?promo=") -> {
                // The promo basket link leaves the WebView as a plain view intent, and NEW_TASK
                // starts the receiving app in its own task.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(activity, "Не удалось открыть ссылку в браузере", Toast.LENGTH_SHORT).show()
                }
                activity.hideLoadingOverlay()
                true
            }

            else -> false
        }
    }
}
