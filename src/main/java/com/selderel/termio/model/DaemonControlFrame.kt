/*
 * Wraps five daemon frame types in one sealed type so receivers can branch on them with an
 * exhaustive when.
 */
package com.selderel.termio.model

/**
 * Each case carries only its frame, so the case alone identifies the payload type.
 */
sealed interface DaemonControlFrame {
    data class DaemonSession(
        val frame: DaemonSessionFrame,
    ) : DaemonControlFrame

    data class StateSnapshot(
        val frame: StateSnapshotFrame,
    ) : DaemonControlFrame

    data class RoutingConfigUpdated(
        val frame: RoutingConfigUpdatedFrame,
    ) : DaemonControlFrame

    data class AccessStatus(
        val frame: MobileAccessStatusFrame,
    ) : DaemonControlFrame

    data class EntitlementStatus(
        val frame: DaemonEntitlementStatusFrame,
    ) : DaemonControlFrame
}
