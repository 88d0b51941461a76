/*
 * Four call stages; CallState starts at IDLE by default.
 */
package com.example.bazaklimatapro.call

enum class CallStatus {
    IDLE,
    INCOMING,
    OUTGOING,
    ACTIVE
}
