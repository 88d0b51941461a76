/*
 * Shows the current call as a CallStyle notification from a foreground service and drives the
 * incoming ringer. The companion helpers pack an action and the peer name into an intent and start
 * the service. onStartCommand turns that action into a notification and calls startForeground with
 * the one shared id. Ringer state lives in three fields that startRinging fills and stopRinging
 * clears. Every non-incoming action and onDestroy clear it, so leaving the incoming state or
 * stopping the service silences the phone.
 */
package com.example.bazaklimatapro.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.example.bazaklimatapro.R

/**
 * CallNotificationService — foreground-служба, показывающая входящий/исходящий звонок поверх экрана
 * и держащая приложение активным во время разговора. Использует [NotificationCompat.CallStyle]
 * с кнопками «Принять / Отклонить / Завершить» и полноэкранным интентом на [CallActivity].
 *
 * Управляет рингтоном и вибрацией для входящего.
 */
class CallNotificationService : Service() {

    companion object {
        private const val CHANNEL_ID = "bkpro_calls"
        /**
         * One id for every call notification, so moving from incoming to outgoing or active
         * replaces the notification instead of adding a second one.
         */
        private const val NOTIF_ID = 9001

        /**
         * Actions dispatched by onStartCommand; an intent with any other action, or none, is
         * ignored.
         */
        private const val ACTION_SHOW_INCOMING = "bkpro.call.show_incoming"
        private const val ACTION_SHOW_OUTGOING = "bkpro.call.show_outgoing"
        private const val ACTION_SHOW_ONGOING = "bkpro.call.show_ongoing"
        private const val ACTION_STOP = "bkpro.call.stop"

        private const val EXTRA_NAME = "extra_name"

        fun showIncoming(context: Context, state: CallState) {
            start(context, ACTION_SHOW_INCOMING, state.peerName)
        }

        fun showOutgoing(context: Context, state: CallState) {
            start(context, ACTION_SHOW_OUTGOING, state.peerName)
        }

        fun showOngoing(context: Context, state: CallState) {
            start(context, ACTION_SHOW_ONGOING, state.peerName)
        }

        /**
         * Stopped, not started with a stop action: a foreground start would oblige the service to
         * call startForeground first. onDestroy stops the ringer and the notification goes with
         * the service.
         */
        fun stop(context: Context) {
            val intent = Intent(context, CallNotificationService::class.java).apply { action = ACTION_STOP }
            context.stopService(intent)
        }

        /**
         * From API 26, startForegroundService requires the service to call startForeground soon
         * after, and each action this helper sends makes onStartCommand do so.
         */
        private fun start(context: Context, action: String, name: String) {
            val intent = Intent(context, CallNotificationService::class.java).apply {
                this.action = action
                putExtra(EXTRA_NAME, name)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * Ringer handles: on API 28+ only ringtone is filled, below it only mediaPlayer, and vibrator
     * is set whenever ringing starts.
     */
    private var ringtone: Ringtone? = null
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action != null) {
            val name = intent.getStringExtra(EXTRA_NAME) ?: "Партнер"
            when (action) {
                ACTION_SHOW_INCOMING -> {
                    // startRinging stops any earlier ringer first, so a repeated incoming command
                    // restarts the sound rather than layering a second player.
                    startRinging()
                    startForeground(NOTIF_ID, buildIncomingNotification(name))
                }
                ACTION_SHOW_OUTGOING -> {
                    // The service instance keeps running between states, so the incoming ringer
                    // has to be silenced explicitly here.
                    stopRinging()
                    startForeground(NOTIF_ID, buildOutgoingNotification(name))
                }
                ACTION_SHOW_ONGOING -> {
                    stopRinging()
                    startForeground(NOTIF_ID, buildOngoingNotification(name))
                }
                ACTION_STOP -> {
                    stopRinging()
                    @Suppress("DEPRECATION")
                    stopForeground(true)
                    stopSelf()
                }
            }
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // stop() relies on this to silence the ringer, since stopService does not pass through
        // onStartCommand.
        stopRinging()
        super.onDestroy()
    }

    private fun buildIncomingNotification(name: String): Notification {
        // Called before every build; creating a channel whose id already exists does not reset its
        // sound or importance.
        createChannel()
        val acceptPi = CallActionReceiver.pendingIntent(this, "bkpro.call.answer")
        val declinePi = CallActionReceiver.pendingIntent(this, "bkpro.call.decline")
        // The same CallActivity intent serves as the full-screen intent, which can open the call
        // screen over the lock screen, and as the tap action.
        val fullScreenPi = CallActivity.pendingIntent(this)

        val caller = Person.Builder().setName(name).build()
        // CallStyle.forIncomingCall takes the decline intent before the answer intent, which is
        // the order passed below.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle(getString(R.string.call_notification_incoming_text))
            .setContentText(name)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreenPi, true)
            .setContentIntent(fullScreenPi)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, acceptPi))
            .build()
    }

    private fun buildOutgoingNotification(name: String): Notification {
        createChannel()
        // Outgoing and active calls offer only a hangup action, and setSilent keeps updates of
        // this notification from making a sound.
        val hangupPi = CallActionReceiver.pendingIntent(this, "bkpro.call.hangup")
        val contentPi = CallActivity.pendingIntent(this)

        val callee = Person.Builder().setName(name).build()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle(getString(R.string.call_notification_ongoing_text))
            .setContentText(name)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSilent(true)
            .setContentIntent(contentPi)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(callee, hangupPi))
            .build()
    }

    private fun buildOngoingNotification(name: String): Notification {
        // При активном звонке — то же уведомление, что и для исходящего.
        return buildOutgoingNotification(name)
    }

    private fun createChannel() {
        // Channels exist only from API 26; earlier versions use the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.call_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setSound(null, null) // звук в канале отключён, рингтоном рулим сами
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }

    private fun startRinging() {
        stopRinging()
        val ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI
            ?: Settings.System.DEFAULT_NOTIFICATION_URI

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Ringtone can loop only from API 28, so older versions play the URI through a looping
        // MediaPlayer; if getRingtone returns null no sound plays, but vibration still starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone = RingtoneManager.getRingtone(this, ringtoneUri)?.apply {
                audioAttributes = attrs
                isLooping = true
                play()
            }
        } else {
            mediaPlayer = MediaPlayer()
            // A ringtone that cannot be loaded leaves the call silent: the player is released and
            // the vibration and the notification still follow.
            try {
                mediaPlayer?.apply {
                    setAudioAttributes(attrs)
                    setDataSource(this@CallNotificationService, ringtoneUri)
                    isLooping = true
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                runCatching { mediaPlayer?.release() }
                mediaPlayer = null
            }
        }

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Timings alternate off and on, starting with a 0 ms wait, and one pass lasts 1600 ms;
        // because the repeat restarts at index 0, the last 400 ms pulse runs straight into the
        // first, giving an 800 ms buzz between cycles.
        val pattern = longArrayOf(0, 400, 200, 400, 200, 400) // repeats
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(pattern, 0)
        }
    }

    private fun stopRinging() {
        // Each release is wrapped separately so one failure does not skip the rest, and the fields
        // are nulled so calling this again, as startRinging does, is a no-op.
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        runCatching { vibrator?.cancel() }
        vibrator = null
    }
}
