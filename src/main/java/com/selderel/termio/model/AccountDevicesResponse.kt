/*
 * Serializable device list wrapper; a missing devices field decodes as an empty list.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountDevicesResponse(
    val devices: List<AccountDevice> = emptyList()
)
