/*
 * Throws IllegalStateException on a null relay client, else requests device recovery.
 */
package com.selderel.termio.ui

import com.selderel.termio.network.RelayClient

internal suspend fun RelayClient?.approveDeviceRecoveryGate() {
    checkNotNull(this) { "approval gate without a relay client" }
    requestDeviceRecovery()
}
