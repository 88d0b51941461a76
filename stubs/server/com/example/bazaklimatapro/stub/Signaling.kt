// Stand-in for the shop's servers: the call signaling socket of service.example.
package com.example.bazaklimatapro.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Open sockets by user: `{type,targetUid,payload}` in, `{type,fromUid,payload}` out to the target's sockets. */
class Signaling {
    private val sockets = HashMap<Int, MutableList<WebSocket>>()

    fun count(uid: Int) = synchronized(sockets) { sockets[uid]?.size ?: 0 }

    /** Closes every socket ("going away") and forgets them at once. */
    fun closeAll() {
        val all = synchronized(sockets) { sockets.values.flatten().also { sockets.clear() } }
        all.forEach { it.close(1001, "server down") }
        if (all.isNotEmpty()) log("-", "closed ${all.size} (server down)")
    }

    /** The listener for a socket that belongs to [uid]. */
    fun peer(uid: Int) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(sockets) { sockets.getOrPut(uid) { mutableListOf() }.add(webSocket) }
            log("uid=$uid", "open")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            val type = msg.optString("type")
            val target = msg.optInt("targetUid", 0)
            if (type.isBlank()) return log("uid=$uid", "ignored (not a signal)")
            val out = JSONObject().put("type", type).put("fromUid", uid).put("payload", msg.opt("payload") ?: JSONObject())
            val targets = synchronized(sockets) { sockets[target].orEmpty().toList() }
            targets.forEach { it.send(out.toString()) }
            log("uid=$uid", if (targets.isEmpty()) "$type dropped (uid=$target has no socket)" else "$type to uid=$target x${targets.size}")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            forget(webSocket, "closed $code")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket, "closed $code")

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket, "failed: $t")

        private fun forget(webSocket: WebSocket, why: String) {
            if (synchronized(sockets) { sockets[uid]?.remove(webSocket) == true }) log("uid=$uid", why)
        }
    }

    private fun log(who: String, outcome: String) = println("[stub] service.example /catalog/pro/app/calls ws $who -> $outcome")
}
