package com.example.bazaklimatapro

import com.example.bazaklimatapro.call.CallManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class BkproMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmRegistrar.registerToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // CallManager ignores everything but call invites. Push data values are strings, so an invite
        // nested under "call" arrives as JSON text.
        val data = JSONObject(message.data)
        message.data["call"]?.let { call -> runCatching { data.put("call", JSONObject(call)) } }
        CallManager.get().handlePushPayload(data)
    }
}
