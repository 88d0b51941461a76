/*
 * Keeps a single WebSocket to the call signaling endpoint, authenticated with a cookie header set
 * beforehand, and passes each parsed incoming frame to the callback. Text sent before the socket
 * opens is queued and flushed in order when it opens. The socket, open flag and queue change only
 * inside synchronized methods, because the listener runs on OkHttp's threads. When the socket
 * closes or fails, the field is cleared, so the next connectIfNeeded opens a fresh socket.
 */
package com.example.bazaklimatapro.call

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SignalingClient(
    private val onMessage: (SignalMessage) -> Unit
) {
    private val client = OkHttpClient()
    private var cookieHeader: String? = null
    private var socket: WebSocket? = null
    /**
     * This is true only from onOpen until the current socket ends. send checks it because a socket
     * that exists may still be connecting.
     */
    private var open = false
    // Text sent before the socket opens waits here and goes out in onOpen.
    private val pending = mutableListOf<String>()

    @Synchronized
    fun setCookieHeader(cookie: String?) {
        // The cookie is only stored here. It is used at the next connect; a socket that already
        // exists keeps the cookie it was opened with.
        cookieHeader = cookie
    }

    @Synchronized
    fun connectIfNeeded() {
        val cookie = cookieHeader
        // Without a cookie no connection is tried, and queued text keeps waiting.
        if (cookie.isNullOrBlank()) return
        // A socket that is open or still opening is kept; a closed or failed one was cleared.
        if (socket != null) return
        val request = Request.Builder()
            .url("wss://service.example/catalog/pro/app/calls")
            .header("Cookie", cookie)
            .build()
        socket = client.newWebSocket(request, listener)
    }

    @Synchronized
    fun send(text: String) {
        val ws = socket
        if (open && ws != null) {
            ws.send(text)
        } else {
            // Text kept here waits for a later socket to open, including one opened after a
            // failure.
            pending.add(text)
        }
    }

    @Synchronized
    private fun onOpened(webSocket: WebSocket) {
        // A socket that has been replaced may still report opening. It must not flush the queue or
        // mark the current socket open.
        if (socket !== webSocket) return
        open = true
        pending.forEach { webSocket.send(it) }
        pending.clear()
    }

    @Synchronized
    private fun onEnded(webSocket: WebSocket) {
        // Callbacks of a socket that was already replaced must not clear the new one.
        if (socket !== webSocket) return
        socket = null
        open = false
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            onOpened(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // The callback runs on OkHttp's thread outside the lock. Frames that do not parse are
            // dropped.
            SignalMessage.fromJson(text)?.let(this@SignalingClient.onMessage)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering with a close frame completes the closing handshake. Clearing the socket
            // right away lets connectIfNeeded open a new one without waiting for onClosed.
            webSocket.close(1000, null)
            onEnded(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            onEnded(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            onEnded(webSocket)
        }
    }
}
