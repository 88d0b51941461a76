/*
 * Implements WebRTC's SdpObserver with all four callbacks as no-ops, so an open subclass overrides
 * only the ones it needs.
 */
package com.example.bazaklimatapro.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class SdpObserverAdapter(
    private val tag: String
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String) = Unit

    override fun onSetFailure(error: String) = Unit
}
