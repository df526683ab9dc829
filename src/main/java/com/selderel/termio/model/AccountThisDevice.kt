package com.selderel.termio.model

import kotlinx.serialization.Serializable

/** This device's standing on the account plan, with the refusal if it is not within plan. */
@Serializable
data class AccountThisDevice(
    val deviceId: String? = null,
    val platform: String? = null,
    val withinPlan: Boolean,
    val refusal: AccountDeviceRefusal? = null,
)
