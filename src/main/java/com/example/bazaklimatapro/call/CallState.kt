package com.example.bazaklimatapro.call

/**
 * The defaults describe no call: IDLE, no room and no connect time.
 */
data class CallState(
    val status: CallStatus = CallStatus.IDLE,
    val peerUid: Int = 0,
    val peerName: String = "",
    val roomId: Int? = null,
    val isMuted: Boolean = false,
    val isHeld: Boolean = false,
    val isRemoteHeld: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val isRemoteMuted: Boolean = false,
    val connectedAtMillis: Long = 0L
)
