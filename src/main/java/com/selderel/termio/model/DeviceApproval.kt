/*
 * Holds one device's approval status alongside optional fingerprint, timestamps, approver
 * readiness and approval target, each defaulting to null.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Serialization skips pairingCode, so it is never encoded and decoded instances always hold null
 * there.
 */
@Serializable
data class DeviceApproval(
    val status: DeviceApprovalStatus,
    val fingerprint: String? = null,
    val requestedAt: Long? = null,
    val deniedUntil: Long? = null,
    val expiresAt: Long? = null,
    val approverReadiness: ApproverReadiness? = null,
    val approvalTarget: ApprovalTarget? = null,
    @Transient val pairingCode: String? = null,
)
