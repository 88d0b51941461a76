/*
 * Parses one text frame from the call signaling socket into a type, a sender id and an optional
 * payload. A missing field and a JSON null field both become null, and a nested candidate object
 * becomes an IceCandidatePayload.
 */
package com.example.bazaklimatapro.call

import org.json.JSONObject

data class SignalMessage(
    val type: String,
    val fromUid: Int?,
    val payload: SignalPayload?
) {
    companion object {
        /**
         * Reads back the JSON written by CallManager.sendSignal. Text that is not a JSON object, or
         * has no type, gives null.
         */
        fun fromJson(text: String): SignalMessage? {
            // Text that fails to parse returns null, so SignalingClient drops the frame.
            val obj = try {
                JSONObject(text)
            } catch (e: Throwable) {
                return null
            }
            // A missing or blank type also gives null.
            val type = obj.optString("type", "")
            if (type.isBlank()) return null
            // Inside a candidate, a missing "candidate" reads as "" and a missing sdpMLineIndex
            // reads as 0.
            val payload = obj.optJSONObject("payload")?.let { p ->
                SignalPayload(
                    sdp = p.stringOrNull("sdp"),
                    reason = p.stringOrNull("reason"),
                    name = p.stringOrNull("name"),
                    roomId = p.intOrNull("roomId"),
                    candidate = p.optJSONObject("candidate")?.let { c ->
                        IceCandidatePayload(c.optString("candidate"), c.stringOrNull("sdpMid"), c.optInt("sdpMLineIndex"))
                    }
                )
            }
            return SignalMessage(type, obj.intOrNull("fromUid"), payload)
        }

        /**
         * isNull is true both for a missing key and for a JSON null. A number stored under the key
         * comes back as its text.
         */
        private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

        /**
         * A value that is present but cannot be read as a number comes back as 0, not null.
         */
        private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)
    }
}
