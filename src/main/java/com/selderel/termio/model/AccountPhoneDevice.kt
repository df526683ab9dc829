/*
 * Serializable phone device record; every field defaults, so absent keys decode as null or false.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountPhoneDevice(
    val deviceId: String? = null,
    val platform: String? = null,
    val name: String? = null,
    val approvedAt: String? = null,
    val withinPlan: Boolean = false,
    val isThisDevice: Boolean = false
)
