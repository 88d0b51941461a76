/*
 * Shows the screen for the call that CallManager holds and forwards button taps to it. The
 * activity registers as a CallManager listener in onCreate and removes itself in onDestroy. Every
 * state change is rendered on the UI thread, and an IDLE state closes the screen unless a
 * microphone permission request is pending. When launched with the mic extra, it asks for
 * RECORD_AUDIO. If the user grants it, it either answers the incoming call or resumes the parked
 * outgoing one; if not, it closes.
 */
package com.example.bazaklimatapro.call

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.example.bazaklimatapro.R

class CallActivity : AppCompatActivity(), CallManager.Listener {
    companion object {
        private const val EXTRA_REQUEST_MIC = "extra_request_mic"

        fun launch(context: Context) {
            context.startActivity(intent(context))
        }

        fun launchForPermission(context: Context) {
            context.startActivity(intent(context).putExtra(EXTRA_REQUEST_MIC, true))
        }

        /**
         * The request code is always 0 and the intent never carries the mic extra, so this
         * PendingIntent is the same every time and is updated in place.
         */
        fun pendingIntent(context: Context): PendingIntent {
            return PendingIntent.getActivity(
                context,
                0,
                intent(context),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * NEW_TASK lets callers start the screen from a context that is not an activity, such as
         * CallActionReceiver's.
         */
        private fun intent(context: Context): Intent {
            return Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * These views are bound in onCreate before the listener is added, so render always finds them
     * set.
     */
    private lateinit var nameView: TextView
    private lateinit var statusView: TextView
    private lateinit var acceptButton: ImageButton
    private lateinit var declineButton: ImageButton
    private lateinit var hangupButton: ImageButton
    private lateinit var muteButton: ImageButton
    private lateinit var holdButton: ImageButton
    private lateinit var remoteMuteButton: ImageButton
    private lateinit var speakerButton: ImageButton

    /**
     * Opened for the permission, the state is IDLE because the outgoing call is parked, so the
     * screen must not finish until the answer comes.
     */
    private var awaitingPermission = false

    /**
     * The result callback is registered while the activity is being constructed, as the Activity
     * Result API requires. This lets a result that arrives after recreation reach the new
     * instance.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        awaitingPermission = false
        if (!granted) {
            finish()
            return@registerForActivityResult
        }
        val manager = CallManager.get()
        // An incoming call is answered. Anything else is taken to be the parked outgoing call.
        if (manager.state.status == CallStatus.INCOMING) {
            manager.answerCall()
        } else {
            manager.resumePendingOutgoing()
        }
        // Rendering here, with awaitingPermission already false, closes the screen if the state is
        // still IDLE.
        render(manager.state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 27 and later, the activity methods let the call show over the lock screen and
        // wake the display. Older versions use the window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        setContentView(R.layout.activity_call)

        nameView = findViewById(R.id.callName)
        statusView = findViewById(R.id.callStatus)
        acceptButton = findViewById(R.id.callAccept)
        declineButton = findViewById(R.id.callDecline)
        hangupButton = findViewById(R.id.callHangup)
        muteButton = findViewById(R.id.callMute)
        holdButton = findViewById(R.id.callHold)
        remoteMuteButton = findViewById(R.id.callRemoteMute)
        speakerButton = findViewById(R.id.callSpeaker)

        val manager = CallManager.get()
        // Each listener reads manager.state when the button is tapped, so a toggle flips the
        // current value, not a value captured here.
        acceptButton.setOnClickListener { manager.answerCall() }
        declineButton.setOnClickListener { manager.rejectCall() }
        hangupButton.setOnClickListener { manager.hangupCall() }
        muteButton.setOnClickListener { manager.setMuted(!manager.state.muted) }
        holdButton.setOnClickListener { manager.setHold(!manager.state.held) }
        remoteMuteButton.setOnClickListener { manager.setRemoteMuted(!manager.state.remoteMuted) }
        speakerButton.setOnClickListener { manager.setSpeaker(!manager.state.isSpeakerOn) }

        // After a recreation the pending request is still answered through micPermission, so it is
        // not asked again.
        awaitingPermission = intent.getBooleanExtra(EXTRA_REQUEST_MIC, false)
        if (awaitingPermission && savedInstanceState == null) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
        // The listener is added last, after all views are bound, because a callback renders into
        // them.
        manager.addListener(this)
    }

    // The activity is single top, so a launch for the permission while the call is on screen
    // arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this launch's extras.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_REQUEST_MIC, false)) {
            // The flag is set before launching the request, so an IDLE state that arrives
            // meanwhile does not finish the screen.
            awaitingPermission = true
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onDestroy() {
        // Removing the listener stops CallManager from rendering into, or holding, this destroyed
        // activity.
        CallManager.get().removeListener(this)
        super.onDestroy()
    }

    override fun onCallStateChanged(state: CallState) {
        // Signals arrive on network threads.
        runOnUiThread { render(state) }
    }

    private fun render(state: CallState) {
        // IDLE means there is no call to show. Apart from the permission wait, it ends the screen.
        if (state.status == CallStatus.IDLE) {
            if (!awaitingPermission) finish()
            return
        }
        nameView.text = state.peerName
        statusView.setText(
            when {
                // Incoming and outgoing are checked first, so remoteHeld only changes the label
                // once the call is in another state, such as ACTIVE.
                state.status == CallStatus.INCOMING -> R.string.call_status_incoming
                state.status == CallStatus.OUTGOING -> R.string.call_status_outgoing
                state.remoteHeld -> R.string.call_status_remote_hold
                else -> R.string.call_status_active
            }
        )

        val incoming = state.status == CallStatus.INCOMING
        val active = state.status == CallStatus.ACTIVE
        acceptButton.isVisible = incoming
        declineButton.isVisible = incoming
        // Hang up is offered while ringing out and during the call.
        hangupButton.isVisible = !incoming
        muteButton.isVisible = active
        holdButton.isVisible = active
        remoteMuteButton.isVisible = active
        // Speaker can also be switched while ringing out, so the audio route is set before the
        // peer answers.
        speakerButton.isVisible = active || state.status == CallStatus.OUTGOING

        // Each toggle shows its current state with the icon and names what a tap does.
        showToggle(muteButton, state.muted, R.drawable.ic_mic_off, R.string.call_unmute, R.drawable.ic_mic, R.string.call_mute)
        showToggle(holdButton, state.held, R.drawable.ic_call_resume, R.string.call_resume, R.drawable.ic_call_hold, R.string.call_hold)
        showToggle(remoteMuteButton, state.remoteMuted, R.drawable.ic_volume_off, R.string.call_remote_unmute, R.drawable.ic_volume_on, R.string.call_remote_mute)
        showToggle(speakerButton, state.isSpeakerOn, R.drawable.ic_speaker, R.string.call_speaker_off, R.drawable.ic_speaker_off, R.string.call_speaker_on)
    }

    /**
     * Example: muted = true shows ic_mic_off and describes the button as call_unmute. muted =
     * false shows ic_mic and describes it as call_mute.
     */
    private fun showToggle(button: ImageButton, on: Boolean, onIcon: Int, onAction: Int, offIcon: Int, offAction: Int) {
        button.setImageResource(if (on) onIcon else offIcon)
        button.contentDescription = getString(if (on) onAction else offAction)
    }
}
