/*
 * Immutable snapshot of one call: status, peer, room, mute, hold and speaker flags and start time;
 * the defaults describe an idle call.
 */
package com.example.bazaklimatapro.call

data class CallState(
    val status: CallStatus = CallStatus.IDLE,
    val peerUid: Int = 0,
    val peerName: String = "",
    val roomId: Int? = null,
    val muted: Boolean = false,
    val held: Boolean = false,
    val remoteHeld: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val remoteMuted: Boolean = false,
    val startedAtMillis: Long = 0L
)
