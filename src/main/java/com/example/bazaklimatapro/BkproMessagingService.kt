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
        // CallManager ignores everything but call invites.
        CallManager.get().handlePushPayload(JSONObject(message.data))
    }
}
