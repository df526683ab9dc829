/*
 * Carries the daemon id, daemon token, user id and relay host decoded from snake_case JSON keys.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent already_paired key decodes to null.
 */
@Serializable
data class PairQRClaimResult(
    @SerialName("daemon_id") val daemonId: Int,
    @SerialName("daemon_token") val daemonToken: String,
    @SerialName("user_id") val userId: Int,
    @SerialName("relay_host") val relayHost: String,
    @SerialName("already_paired") val alreadyPaired: Boolean? = null
)
