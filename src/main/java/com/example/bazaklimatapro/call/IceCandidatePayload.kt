/*
 * Holds one ICE candidate: its SDP line, optional media id and m-line index.
 */
package com.example.bazaklimatapro.call

data class IceCandidatePayload(
    val candidate: String,
    val sdpMid: String?,
    val sdpMLineIndex: Int
)
