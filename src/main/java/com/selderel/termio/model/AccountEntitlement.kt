/*
 * Models an account's entitlement snapshot and builds it from JSON text with the shared termioJson
 * instance.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so keys missing from the JSON fall back: tier to "free", trial and
 * devices to default-constructed objects, the rest to null.
 */
@Serializable
data class AccountEntitlement(
    val schemaVersion: Int = 1,
    val catalogVersion: Int? = null,
    val state: String? = null,
    val surface: String? = null,
    val phoneAccess: String? = null,
    val presentation: AccountEntitlementPresentation? = null,
    val tier: String = "free",
    val tierName: String? = null,
    val paidTier: String? = null,
    val subscription: AccountSubscription? = null,
    val trial: AccountTrial = AccountTrial(),
    val trialNotice: AccountTrialNotice? = null,
    val devices: AccountDevices = AccountDevices(),
    val thisDevice: AccountThisDevice? = null,
    val remoteAgentTeam: AccountRemoteAgentTeam? = null,
    val upgradeTarget: String? = null,
    val upgradeTargetName: String? = null,
    val upgrade: PlanUpgrade? = null,
    val plansPath: String? = null,
) {
    companion object {
        /**
         * Decoding follows termioJson's configuration; malformed input throws rather than
         * returning null.
         */
        fun decode(json: String): AccountEntitlement = termioJson.decodeFromString(serializer(), json)
    }
}
