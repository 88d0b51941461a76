/*
 * Runs at most one voice call at a time by moving a single CallState from IDLE to OUTGOING or
 * INCOMING, then to ACTIVE, and back to IDLE. Commands come from web actions, push payloads and UI
 * calls, and remote events come from SignalingClient through handleSignalMessage; each path checks
 * the current status before it acts. Every change goes through updateState, which stores the new
 * state and notifies listeners, while sendSignal, WebRtcClient, the audio session and
 * CallNotificationService carry out the side effects. Because sendSignal addresses the current
 * peer by default, the state must be set before a call's first signal and reset only after its
 * last one. The companion's init must run before get.
 */
package com.example.bazaklimatapro.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/**
 * There is one shared instance, reached through the companion's get after init. Only the
 * application context is kept, so the manager never holds an Activity.
 */
class CallManager private constructor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Every incoming signaling message is routed to handleSignalMessage, so remote events and
     * local commands change the same _state.
     */
    private val signaling = SignalingClient { msg -> handleSignalMessage(msg) }
    private val webrtc = WebRtcClient(appContext)
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * This is the cookie header from the last connect, the stored preference, or the last
     * server-confirmed check. The signaling client falls back to it when no fresher cookie is
     * usable.
     */
    private var lastCookieHeader: String? = null
    private data class PendingOutgoing(
        val uid: Int,
        val targetName: String,
        val roomId: Int?,
        val fromName: String?
    )
    /**
     * This holds one call that is waiting for microphone permission until resumePendingOutgoing
     * runs. A later blocked attempt overwrites it.
     */
    private var pendingOutgoing: PendingOutgoing? = null
    /**
     * The field is volatile because the background auth thread and the signaling callbacks read
     * it. Writers always replace the whole object through updateState instead of changing it in
     * place.
     */
    @Volatile
    private var _state: CallState = CallState()
    val state: CallState
        get() = _state

    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * The same listener object must be passed to both the legacy request and the legacy abandon
     * call, or the focus is not released.
     */
    private val legacyFocusListener = AudioManager.OnAudioFocusChangeListener { }

    init {
        // The roomId is read when WebRtcClient produces the SDP, not when the callback is
        // installed, so it always follows the current call. Any type other than "offer" is sent as
        // an answer.
        webrtc.onLocalSdp = { type, sdp ->
            sendSignal(
                if (type == "offer") "webrtc_offer" else "webrtc_answer",
                SignalPayload(sdp = sdp, roomId = _state.roomId)
            )
        }
        webrtc.onIceCandidate = { candidate ->
            sendSignal("webrtc_ice", SignalPayload(candidate = candidate, roomId = _state.roomId))
        }
    }

    interface Listener {
        fun onCallStateChanged(state: CallState)
    }

    /**
     * A new listener receives the current state at once, so it does not need a separate initial
     * read.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
        listener.onCallStateChanged(_state)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun connectIfPossible(cookieHeader: String?) {
        lastCookieHeader = cookieHeader
        signaling.setCookieHeader(cookieHeader)
        signaling.connectIfNeeded()
    }

    fun handleWebAction(payloadJson: String) {
        // Malformed JSON and a missing or blank type are ignored quietly. Unknown types fall
        // through the when without effect.
        val obj = try {
            JSONObject(payloadJson)
        } catch (e: Throwable) {
            return
        }
        val type = obj.optString("type", "")
        if (type.isBlank()) return
        when (type) {
            "call_invite" -> {
                // A missing targetUid gives 0, and startOutgoingCall rejects it. A roomId of 0
                // becomes null, so it is left out of the invite payload.
                val targetUid = obj.optInt("targetUid", 0)
                val targetName = obj.optString("targetName", "Партнер")
                val fromName = obj.optString("fromName", "").takeIf { it.isNotBlank() }
                val roomId = obj.optInt("roomId", 0).takeIf { it != 0 }
                startOutgoingCall(targetUid, targetName, roomId, fromName)
            }
            "call_accept" -> answerCall()
            "call_reject" -> rejectCall()
            "call_hangup" -> hangupCall()
            "call_mute" -> setMuted(true)
            "call_unmute" -> setMuted(false)
            "call_hold" -> setHold(true)
            "call_resume" -> setHold(false)
        }
    }

    fun handlePushPayload(data: JSONObject) {
        // The invite may be nested under "call" or sit at the top level of the push data.
        val call = data.optJSONObject("call") ?: data
        val type = call.optString("type")
        if (type != "call_invite") return

        if (_state.status != CallStatus.IDLE) {
            val roomId = call.optInt("roomId", 0).takeIf { it != 0 }
            // The sender uid is taken from the first key present among fromUid, from_uid and
            // fromUserId. For example, {"from_uid":42} gives 42. If none is present the value is
            // 0, and sendSignal then drops the busy reply.
            val senderUid = call.optInt("fromUid", call.optInt("from_uid", call.optInt("fromUserId", 0)))
            // The ringing call's own invite, also delivered over the socket, is not a second call.
            if (_state.status == CallStatus.INCOMING && senderUid == _state.peerUid) return
            sendSignal("call_reject", SignalPayload(roomId = roomId, reason = "busy"), senderUid)
            return
        }

        // A push can arrive before any connect, so the stored cookie is loaded as a fallback
        // header.
        if (lastCookieHeader.isNullOrBlank()) {
            val prefs = appContext.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            lastCookieHeader = prefs.getString("cookies", null)
        }

        val fromUid = call.optInt("fromUid", call.optInt("from_uid", call.optInt("fromUserId", 0)))
        // Without a valid sender there is no one to answer, so the invite is dropped and the state
        // stays IDLE.
        if (fromUid <= 0) return
        val fromName = call.optString("fromName", call.optString("name", "Партнер"))
        val roomId = call.optInt("roomId", call.optInt("room_id", 0)).takeIf { it != 0 }

        // Each per-call flag is reset so that nothing carries over from an earlier call.
        updateState(
            _state.copy(
                status = CallStatus.INCOMING,
                peerUid = fromUid,
                peerName = fromName,
                roomId = roomId,
                muted = false,
                held = false,
                remoteHeld = false,
                isSpeakerOn = false,
                remoteMuted = false,
                startedAtMillis = 0L
            )
        )

        refreshAuthAndConnect()

        CallNotificationService.showIncoming(appContext, _state)
        CallActivity.launch(appContext)
    }

    fun startOutgoingCall(targetUid: Int, targetName: String, roomId: Int?, fromName: String? = null) {
        // Only one call at a time: any non-idle status blocks a new outgoing call.
        if (_state.status != CallStatus.IDLE) return
        if (targetUid <= 0) return
        // The call is kept and the permission screen is opened. The call resumes through
        // resumePendingOutgoing once the permission is granted.
        if (!hasMicPermission()) {
            pendingOutgoing = PendingOutgoing(targetUid, targetName, roomId, fromName)
            CallActivity.launchForPermission(appContext)
            return
        }
        // The state is set before sendSignal because the invite is addressed to _state.peerUid.
        // Without this step the uid would still be 0 and the invite would be dropped.
        updateState(
            _state.copy(
                status = CallStatus.OUTGOING,
                peerUid = targetUid,
                peerName = targetName,
                roomId = roomId,
                muted = false,
                held = false,
                remoteHeld = false,
                isSpeakerOn = false,
                remoteMuted = false,
                startedAtMillis = 0L
            )
        )

        refreshAuthAndConnect()

        ensureAudioSession(active = true)

        sendSignal("call_invite", SignalPayload(roomId = roomId, name = fromName))

        CallNotificationService.showOutgoing(appContext, _state)
        CallActivity.launch(appContext)
    }

    fun resumePendingOutgoing() {
        val pending = pendingOutgoing ?: return
        // The pending call is cleared before the retry. If permission is still missing,
        // startOutgoingCall stores a new copy instead of looping.
        pendingOutgoing = null
        startOutgoingCall(
            targetUid = pending.uid,
            targetName = pending.targetName,
            roomId = pending.roomId,
            fromName = pending.fromName
        )
    }

    fun answerCall() {
        if (_state.status != CallStatus.INCOMING) return
        // Unlike the outgoing path, nothing is stored here: the call stays INCOMING, so answerCall
        // can simply be called again after the permission is granted.
        if (!hasMicPermission()) {
            CallActivity.launchForPermission(appContext)
            return
        }
        refreshAuthAndConnect()
        // startedAtMillis marks when the call was answered, which is the zero point for any call
        // timer.
        updateState(
            _state.copy(
                status = CallStatus.ACTIVE,
                muted = false,
                held = false,
                remoteHeld = false,
                isSpeakerOn = false,
                remoteMuted = false,
                startedAtMillis = System.currentTimeMillis()
            )
        )
        ensureAudioSession(active = true)
        // The roomId is read from the state that was just updated, and the accept goes to the
        // ringing peer.
        sendSignal("call_accept", SignalPayload(roomId = _state.roomId))
        CallNotificationService.showOngoing(appContext, _state)
    }

    fun rejectCall(reason: String? = null) {
        if (_state.status != CallStatus.INCOMING) return
        refreshAuthAndConnect()
        // The signal goes out before endLocalCall because the reset sets peerUid to 0, and any
        // later signal would be dropped.
        sendSignal("call_reject", SignalPayload(roomId = _state.roomId, reason = reason))
        endLocalCall()
    }

    fun hangupCall() {
        if (_state.status == CallStatus.IDLE) return
        refreshAuthAndConnect()
        sendSignal("call_hangup", SignalPayload(roomId = _state.roomId))
        endLocalCall()
    }

    private fun refreshAuthAndConnect() {
        // The stored cookie is used for an immediate connect. A background request then checks
        // whether the server still accepts it.
        val prefs = appContext.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        val cookie = prefs.getString("cookies", null)
        // With no stored cookie, the manager reconnects with whatever header it last held.
        if (cookie.isNullOrBlank()) {
            signaling.setCookieHeader(lastCookieHeader)
            signaling.connectIfNeeded()
            return
        }

        signaling.setCookieHeader(cookie)
        signaling.connectIfNeeded()

        // Adopt the stored cookies only once the server confirms they are still authorized.
        Thread {
            try {
                val url = URL("https://service.example/catalog/pro/app/whoami.php")
                val conn = url.openConnection()
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Cookie", cookie)
                conn.connectTimeout = 7000
                conn.readTimeout = 7000
                val text = conn.getInputStream().bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                if (json.optBoolean("authorized", false)) {
                    lastCookieHeader = cookie
                }
            } catch (e: Throwable) {
            }
            signaling.setCookieHeader(lastCookieHeader)
            signaling.connectIfNeeded()
        }.start()
    }

    fun setMuted(muted: Boolean) {
        // Muting only applies to an answered call. In every other status the request is ignored.
        if (_state.status != CallStatus.ACTIVE) return
        webrtc.setMuted(muted)
        updateState(_state.copy(muted = muted))
    }

    fun setHold(held: Boolean) {
        if (_state.status != CallStatus.ACTIVE) return
        webrtc.setHold(held)
        updateState(_state.copy(held = held))
        // The peer is told about the hold so it can set its remoteHeld flag.
        sendSignal(if (held) "call_hold" else "call_resume", SignalPayload(roomId = _state.roomId))
    }

    fun setSpeaker(enabled: Boolean) {
        // The speaker can be chosen while an outgoing call rings. ensureAudioSession reapplies
        // isSpeakerOn when the call is accepted.
        if (_state.status != CallStatus.ACTIVE && _state.status != CallStatus.OUTGOING) return
        audioManager.isSpeakerphoneOn = enabled
        updateState(_state.copy(isSpeakerOn = enabled))
    }

    fun setRemoteMuted(muted: Boolean) {
        if (_state.status != CallStatus.ACTIVE) return
        // This changes only local playback of the peer's audio. Unlike hold, no signal is sent.
        webrtc.setRemoteMuted(muted)
        updateState(_state.copy(remoteMuted = muted))
    }

    fun hasMicPermission(): Boolean {
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    private fun handleSignalMessage(msg: SignalMessage) {
        when (msg.type) {
            "call_invite" -> {
                // A remote invite during any non-idle state, including a call that is only
                // ringing, is answered as busy to that sender; the ringing call's own invite, also
                // delivered by push, is not a second call and is dropped.
                if (_state.status != CallStatus.IDLE) {
                    // A duplicate of the ringing invite from the same peer is ignored rather than
                    // refused as busy.
                    if (_state.status == CallStatus.INCOMING && msg.fromUid == _state.peerUid) return
                    sendSignal("call_reject", SignalPayload(roomId = msg.payload?.roomId, reason = "busy"), msg.fromUid)
                    return
                }
                // An invite with no sender is dropped before any state change.
                val fromUid = msg.fromUid ?: return
                val fromName = msg.payload?.name ?: "Партнер"
                val roomId = msg.payload?.roomId
                updateState(
                    _state.copy(
                        status = CallStatus.INCOMING,
                        peerUid = fromUid,
                        peerName = fromName,
                        roomId = roomId,
                        muted = false,
                        held = false,
                        remoteHeld = false,
                        isSpeakerOn = false,
                        remoteMuted = false,
                        startedAtMillis = 0L
                    )
                )
                // The manager reconnects with the last known header so the ringing call can still
                // receive signals.
                signaling.setCookieHeader(lastCookieHeader)
                signaling.connectIfNeeded()
                CallNotificationService.showIncoming(appContext, _state)
                CallActivity.launch(appContext)
            }
            "call_accept" -> {
                // An accept counts only while this side is calling out. The caller then creates
                // the WebRTC offer, which is sent through the onLocalSdp callback set in init.
                if (_state.status != CallStatus.OUTGOING) return
                updateState(_state.copy(status = CallStatus.ACTIVE, startedAtMillis = System.currentTimeMillis()))
                ensureAudioSession(active = true)
                webrtc.startAsCaller()
                CallNotificationService.showOngoing(appContext, _state)
            }
            "call_reject" -> {
                // A reject or hangup from the current peer (or naming no sender) is applied in any
                // status; a late one from an earlier or other caller leaves this call alone.
                if (msg.fromUid != null && msg.fromUid != _state.peerUid) return
                endLocalCall()
            }
            "call_hangup" -> {
                if (msg.fromUid != null && msg.fromUid != _state.peerUid) return
                endLocalCall()
            }
            "call_hold" -> {
                // Remote hold and resume are applied to whatever state is current, without
                // checking the status or the sender.
                updateState(_state.copy(remoteHeld = true))
            }
            "call_resume" -> {
                updateState(_state.copy(remoteHeld = false))
            }
            "webrtc_offer" -> {
                // WebRTC messages without their sdp or candidate are ignored.
                val sdp = msg.payload?.sdp ?: return
                webrtc.setRemoteSdp("offer", sdp)
            }
            "webrtc_answer" -> {
                val sdp = msg.payload?.sdp ?: return
                webrtc.setRemoteSdp("answer", sdp)
            }
            "webrtc_ice" -> {
                val candidate = msg.payload?.candidate ?: return
                webrtc.addIceCandidate(candidate)
            }
        }
    }

    private fun sendSignal(type: String, payload: SignalPayload, targetUid: Int? = null) {
        val uid = targetUid ?: _state.peerUid
        // The target defaults to the current peer. Once endLocalCall resets the state, the peer
        // uid is 0, so late signals are dropped here instead of being sent.
        if (uid <= 0) return
        // Only non-null payload fields are written. For example, call_accept with roomId 7 to uid
        // 42 becomes {"type":"call_accept","targetUid":42,"payload":{"roomId":7}}.
        val msg = JSONObject()
        msg.put("type", type)
        msg.put("targetUid", uid)
        val payloadObj = JSONObject()
        payload.sdp?.let { payloadObj.put("sdp", it) }
        payload.reason?.let { payloadObj.put("reason", it) }
        payload.name?.let { payloadObj.put("name", it) }
        payload.roomId?.let { payloadObj.put("roomId", it) }
        // An ICE candidate is sent as a nested object with its candidate string, sdpMid and
        // sdpMLineIndex.
        payload.candidate?.let { cand ->
            val candObj = JSONObject()
            candObj.put("candidate", cand.candidate)
            candObj.put("sdpMid", cand.sdpMid)
            candObj.put("sdpMLineIndex", cand.sdpMLineIndex)
            payloadObj.put("candidate", candObj)
        }
        msg.put("payload", payloadObj)
        signaling.send(msg.toString())
    }

    private fun updateState(next: CallState) {
        _state = next
        // Each listener gets the same next object. The copy-on-write set iterates over a snapshot,
        // so a listener that adds or removes listeners during the callback does not disturb this
        // loop.
        listeners.forEach { it.onCallStateChanged(next) }
    }

    private fun endLocalCall() {
        // Media is closed and audio released before the state reset, so listeners that see IDLE
        // find no call resources still open.
        webrtc.close()
        ensureAudioSession(active = false)
        updateState(CallState())
        CallNotificationService.stop(appContext)
    }

    private fun ensureAudioSession(active: Boolean) {
        if (active) {
            // The attributes mark the stream as voice-communication speech, so the system routes
            // and ducks audio for a call.
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // API 26 and later need an AudioFocusRequest object, and the same object is kept for
            // the abandon call. Older versions use the deprecated stream-based request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener { }
                    .build()
                audioFocusRequest = req
                audioManager.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(legacyFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
            // Communication mode enables call audio routing, and the user's current speaker choice
            // is reapplied.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = _state.isSpeakerOn
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(legacyFocusListener)
            }
            // After focus is abandoned the request is cleared, the mode returns to normal and the
            // speaker is forced off for the next call.
            audioFocusRequest = null
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
        }
    }

    companion object {
        @Volatile
        private var instance: CallManager? = null

        fun init(context: Context) {
            // Later calls keep the first instance and ignore their context.
            if (instance == null) {
                instance = CallManager(context)
            }
        }

        fun get(): CallManager {
            // Calling get before init fails fast with an exception instead of returning null.
            return instance ?: throw IllegalStateException("CallManager is not initialized")
        }
    }
}
