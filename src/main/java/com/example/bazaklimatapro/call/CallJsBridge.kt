/*
 * Receives JSON messages posted from WebView JavaScript: type "prewarm_mic" only runs the
 * permission callback, and anything else, unparsable JSON included, goes whole to CallManager.
 */
package com.example.bazaklimatapro.call

import android.webkit.JavascriptInterface
import org.json.JSONObject

class CallJsBridge(
    private val requestMicPermission: () -> Unit
) {
    @JavascriptInterface
    fun postMessage(payloadJson: String) {
        val type = runCatching { JSONObject(payloadJson).optString("type") }.getOrNull().orEmpty()
        if (type == "prewarm_mic") {
            requestMicPermission()
            return
        }
        CallManager.get().handleWebAction(payloadJson)
    }
}
