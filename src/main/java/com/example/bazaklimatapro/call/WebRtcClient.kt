/*
 * Runs the audio side of a call with the WebRTC library: a peer connection with one local audio
 * track, the SDP offer and answer, ICE candidates, and the enabled state of the local and remote
 * tracks. Local SDP and candidates leave through the onLocalSdp and onIceCandidate callbacks. The
 * remote side's SDP and candidates come back in through setRemoteSdp and addIceCandidate. The
 * connection is created by startAsCaller or by an incoming offer and released by close, which also
 * resets every flag, so the next call starts unmuted and not on hold.
 */
package com.example.bazaklimatapro.call

import android.content.Context
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

class WebRtcClient(context: Context) {
    private val appContext = context.applicationContext

    /**
     * This is invoked with "offer" or "answer" and the SDP text, and only after the local
     * description has been set.
     */
    var onLocalSdp: ((String, String) -> Unit)? = null
    /**
     * This is invoked on WebRTC's thread for each local candidate gathered.
     */
    var onIceCandidate: ((IceCandidatePayload) -> Unit)? = null

    /**
     * The native engine is loaded on first use, not in the constructor, because CallManager builds
     * this client while the application starts. The factory is kept across calls.
     */
    private val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
        )
        PeerConnectionFactory.builder()
            .setAudioDeviceModule(JavaAudioDeviceModule.builder(appContext).createAudioDeviceModule())
            .createPeerConnectionFactory()
    }

    /**
     * This is set by ensurePeerConnection and stays non-null until close.
     */
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localTrack: AudioTrack? = null
    /**
     * The remote track is written from observer callbacks on WebRTC's thread and read by
     * applyEnabled on the caller's thread.
     */
    @Volatile
    private var remoteTrack: AudioTrack? = null

    // Hold overrides both mute flags without changing them, so resuming restores what was muted.
    @Volatile
    private var muted = false
    @Volatile
    private var held = false
    @Volatile
    private var remoteMuted = false

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            this@WebRtcClient.onIceCandidate?.invoke(
                IceCandidatePayload(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
            )
        }

        // Any of the three callbacks can report the remote track. Each goes through
        // keepRemoteTrack, so the last audio track reported wins.
        override fun onTrack(transceiver: RtpTransceiver) {
            keepRemoteTrack(transceiver.receiver.track())
        }

        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            keepRemoteTrack(receiver.track())
        }

        override fun onAddStream(stream: MediaStream) {
            keepRemoteTrack(stream.audioTracks.firstOrNull())
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    fun startAsCaller() {
        // If the connection cannot be created, nothing is sent and no error is raised.
        val pc = ensurePeerConnection() ?: return
        pc.createOffer(object : SdpObserverAdapter("createOffer") {
            override fun onCreateSuccess(desc: SessionDescription) {
                // The offer goes out through onLocalSdp only after it has been set as the local
                // description.
                setLocalAndSend(pc, desc, "offer")
            }
        }, MediaConstraints())
    }

    fun setRemoteSdp(type: String, sdp: String) {
        when (type) {
            "offer" -> {
                // On the receiving side, the offer itself creates the connection. The answer is
                // created only after the remote offer has been set successfully.
                val pc = ensurePeerConnection() ?: return
                pc.setRemoteDescription(object : SdpObserverAdapter("setRemoteOffer") {
                    override fun onSetSuccess() {
                        pc.createAnswer(object : SdpObserverAdapter("createAnswer") {
                            override fun onCreateSuccess(desc: SessionDescription) {
                                setLocalAndSend(pc, desc, "answer")
                            }
                        }, MediaConstraints())
                    }
                }, SessionDescription(SessionDescription.Type.OFFER, sdp))
            }
            "answer" -> peerConnection?.setRemoteDescription(
                SdpObserverAdapter("setRemoteAnswer"),
                SessionDescription(SessionDescription.Type.ANSWER, sdp)
            )
        }
    }

    fun addIceCandidate(payload: IceCandidatePayload) {
        // Without a peer connection the candidate is dropped. Note the constructor order: sdpMid,
        // then the line index, then the candidate text.
        peerConnection?.addIceCandidate(IceCandidate(payload.sdpMid, payload.sdpMLineIndex, payload.candidate))
    }

    fun setMuted(muted: Boolean) {
        // The flag is stored even when no track exists yet. ensurePeerConnection applies it when
        // the track is created.
        this.muted = muted
        applyEnabled()
    }

    fun setHold(held: Boolean) {
        this.held = held
        applyEnabled()
    }

    fun setRemoteMuted(muted: Boolean) {
        remoteMuted = muted
        applyEnabled()
    }

    fun close() {
        // The connection is disposed before the local track and source it uses. The remote track
        // is only dropped, not disposed.
        peerConnection?.dispose()
        peerConnection = null
        localTrack?.dispose()
        localTrack = null
        audioSource?.dispose()
        audioSource = null
        remoteTrack = null
        // These resets let the next call start unmuted and not on hold.
        muted = false
        held = false
        remoteMuted = false
    }

    private fun ensurePeerConnection(): PeerConnection? {
        peerConnection?.let { return it }
        // The ICE server list is empty, so no STUN or TURN server is given to candidate gathering.
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // The first access to factory here loads the native engine.
        val pc = factory.createPeerConnection(config, observer) ?: return null
        val source = factory.createAudioSource(MediaConstraints())
        val track = factory.createAudioTrack("audio0", source)
        pc.addTrack(track, listOf("stream0"))
        peerConnection = pc
        audioSource = source
        localTrack = track
        // This applies flags set before the connection existed, for example mute chosen while
        // ringing out.
        applyEnabled()
        return pc
    }

    private fun setLocalAndSend(pc: PeerConnection, desc: SessionDescription, type: String) {
        pc.setLocalDescription(object : SdpObserverAdapter("setLocal-$type") {
            override fun onSetSuccess() {
                onLocalSdp?.invoke(type, desc.description)
            }
        }, desc)
    }

    private fun keepRemoteTrack(track: MediaStreamTrack?) {
        val audio = track as? AudioTrack ?: return
        remoteTrack = audio
        // Example: if a remote track arrives while the call is on hold, it stays disabled until
        // setHold(false).
        audio.setEnabled(!held && !remoteMuted)
    }

    /**
     * Example: mute, then hold, then resume. The local track stays disabled because muted is still
     * true, while the remote track plays again.
     */
    private fun applyEnabled() {
        localTrack?.setEnabled(!held && !muted)
        remoteTrack?.setEnabled(!held && !remoteMuted)
    }
}
