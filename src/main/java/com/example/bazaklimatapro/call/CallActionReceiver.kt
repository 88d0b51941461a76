/*
 * Turns taps on call-notification actions into CallManager commands. pendingIntent builds the
 * broadcast that a notification attaches for one of the three action strings.
 */
package com.example.bazaklimatapro.call

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallActionReceiver : BroadcastReceiver() {
    companion object {
        private const val ACTION_ANSWER = "bkpro.call.answer"
        private const val ACTION_DECLINE = "bkpro.call.decline"
        private const val ACTION_HANGUP = "bkpro.call.hangup"

        fun pendingIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(context, CallActionReceiver::class.java).setAction(action)
            // The request code is taken from the action's hash, so each action gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing one in place.
            return PendingIntent.getBroadcast(
                context,
                action.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val manager = CallManager.get()
        when (intent.action) {
            // Answering from the notification also opens the call screen, so the user sees the
            // running call.
            ACTION_ANSWER -> {
                manager.answerCall()
                CallActivity.launch(context)
            }
            // Any other action falls through the when and is ignored.
            ACTION_DECLINE -> manager.rejectCall()
            ACTION_HANGUP -> manager.hangupCall()
        }
    }
}
