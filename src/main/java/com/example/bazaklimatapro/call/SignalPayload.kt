/*
 * Holds the optional fields that one signaling message may carry; each defaults to null, so a
 * message sets only what it uses.
 */
package com.example.bazaklimatapro.call

data class SignalPayload(
    val sdp: String? = null,
    val reason: String? = null,
    val name: String? = null,
    val roomId: Int? = null,
    val candidate: IceCandidatePayload? = null
)
