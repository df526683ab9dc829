/*
 * Throws IllegalStateException on a null relay client, else completes device recovery.
 */
package com.selderel.termio.ui

import com.selderel.termio.network.RelayClient

internal suspend fun RelayClient?.completeDeviceRecoveryGate() {
    checkNotNull(this) { "approval gate without a relay client" }
    completeDeviceRecovery()
}
