/*
 * Serializable phone and mac allowances plus a phone list, each defaulted when absent from decoded
 * input.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountDevices(
    val phones: DeviceAllowance = DeviceAllowance(),
    val macs: DeviceAllowance = DeviceAllowance(),
    val phoneList: List<AccountPhoneDevice> = emptyList()
)
