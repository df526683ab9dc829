/*
 * Follows up on device approval: it polls the relay client every eight seconds while the status is
 * pending, and reloads bootstrap data once approved. It does nothing when no client is given.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.State
import com.selderel.termio.di.AppContainer
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus
import com.selderel.termio.network.RelayClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.pollDeviceApproval(
    relayClientForApproval: RelayClient?,
    container: AppContainer,
    deviceApproval: State<DeviceApproval?>,
) {
    val client = relayClientForApproval ?: return
    when (deviceApproval.value?.status) {
        DeviceApprovalStatus.PENDING -> {
            // The loop checks the client's own approval state, so it stops once a refresh leaves
            // PENDING.
            while (client.deviceApproval.value?.status == DeviceApprovalStatus.PENDING) {
                delay(8_000)
                // Refresh failures are swallowed so polling continues.
                runCatching { client.refreshDeviceApprovalStatus() }
            }
        }
        DeviceApprovalStatus.APPROVED -> container.bootstrapStore.load()
        else -> Unit
    }
}
