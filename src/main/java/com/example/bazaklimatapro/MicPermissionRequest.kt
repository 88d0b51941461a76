/*
 * Wraps MainActivity.requestMicPermissionFromJs as a no-argument function that can be stored and
 * invoked later.
 */
package com.example.bazaklimatapro

internal class MicPermissionRequest(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.requestMicPermissionFromJs()
    }
}
