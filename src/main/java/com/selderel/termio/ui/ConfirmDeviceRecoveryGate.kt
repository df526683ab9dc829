/*
 * Throws IllegalStateException on a null relay client, else returns confirmDeviceRecovery(code).
 */
package com.selderel.termio.ui

import com.selderel.termio.network.RelayClient

internal suspend fun RelayClient?.confirmDeviceRecoveryGate(code: String): Long {
    checkNotNull(this) { "approval gate without a relay client" }
    return confirmDeviceRecovery(code)
}
