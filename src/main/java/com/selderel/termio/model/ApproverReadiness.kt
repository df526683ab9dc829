/*
 * Serializable approver readiness state; each constant uses its snake_case serial name, such as
 * "recovery_required".
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApproverReadiness {
    @SerialName("ready") READY,
    @SerialName("daemon_can_authorize_key") DAEMON_CAN_AUTHORIZE_KEY,
    @SerialName("recovery_required") RECOVERY_REQUIRED,
}
