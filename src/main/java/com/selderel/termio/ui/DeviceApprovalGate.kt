package com.selderel.termio.ui

import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.network.RelayClient

/**
 * Enrolls this device through [RelayClient.enrollDevice] and returns the approval.
 * A null [relayClient] or a null approval throws.
 */
internal class DeviceApprovalGate(
    private val relayClient: RelayClient?,
) {
    /**
     * Throws IllegalStateException with no client or a null approval; callers must handle it.
     */
    suspend operator fun invoke(): DeviceApproval =
        relayClient?.enrollDevice() ?: error("approval gate without a relay client")
}
