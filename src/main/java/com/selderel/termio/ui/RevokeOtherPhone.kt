/*
 * Revokes every other phone on the account through the relay, then checks that each one is revoked
 * and refreshes the trial entitlement. The ids to revoke come from the entitlement snapshot's
 * in-plan phones. When the snapshot names none, they come from the relay's account device list
 * instead.
 */
package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.AccountPhoneDevice
import com.selderel.termio.network.RelayClient
import com.selderel.termio.store.AuthState

internal suspend fun revokeOtherPhone(
    device: AccountPhoneDevice,
    relayClient: RelayClient?,
    entitlementSnapshot: AccountEntitlement?,
    container: AppContainer,
    state: AuthState,
) {
    val relay = checkNotNull(relayClient) { "Unable to revoke the other phone: relay unavailable" }
    // Only in-plan phones with a known id that are not this device qualify; a null snapshot gives
    // an empty list.
    val plannedPhones = entitlementSnapshot
        ?.devices
        ?.phoneList
        ?.filter { it.withinPlan && !it.isThisDevice && it.deviceId != null }
        .orEmpty()
    val accountDevices = relay.accountDevices()
    // Fall back to the account's device list when the entitlement names no other phone.
    val otherPhoneIds = plannedPhones
        .mapNotNull { it.deviceId }
        .ifEmpty {
            accountDevices
                .filter { it.kind.equals("phone", ignoreCase = true) }
                .filter { it.deviceId != device.deviceId }
                .map { it.deviceId }
        }
        .distinct()
    if (otherPhoneIds.isEmpty()) error("No other phone was found to revoke")
    otherPhoneIds.forEach { deviceId ->
        relay.revokeDevice(deviceId)
    }
    val devices = relay.accountDevices()
    // Re-reads the account devices; any targeted id whose status is not "revoked" (ignoring case)
    // throws IllegalStateException.
    check(
        devices
            .none { it.deviceId in otherPhoneIds && !it.status.equals("revoked", ignoreCase = true) },
    ) {
        "The other phone is still active; access was not restored"
    }
    // Runs only once revocation is confirmed; throws ClassCastException unless state is LoggedIn.
    container.trialEntitlementStore.refresh((state as AuthState.LoggedIn).login)
}
