/*
 * Turns the raw server-sent frames of the daemon channel into typed control frames. Acting as a
 * FlowCollector of SSEClient.Frame, it switches on each frame's event name and decodes the data
 * with the shared termioJson config into the matching model. It wraps the result in its
 * DaemonControlFrame case and emits it to the collector it was built around. A frame whose data
 * fails to decode, or whose event has no case, emits nothing.
 */
package com.selderel.termio.network

import com.selderel.termio.model.DaemonControlFrame
import com.selderel.termio.model.DaemonEntitlementStatusFrame
import com.selderel.termio.model.DaemonSessionFrame
import com.selderel.termio.model.MobileAccessStatusFrame
import com.selderel.termio.model.RoutingConfigUpdatedFrame
import com.selderel.termio.model.StateSnapshotFrame
import com.selderel.termio.model.termioJson

import kotlinx.coroutines.flow.FlowCollector

/** Decodes daemon-channel SSE frames into [DaemonControlFrame]s; undecodable frames are dropped. */
internal class DaemonControlCollector(
    private val flow: FlowCollector<DaemonControlFrame>,
) : FlowCollector<SSEClient.Frame> {
    override suspend fun emit(value: SSEClient.Frame) {
        // Only the decode sits inside runCatching. The emit runs after getOrNull, so an exception
        // or cancellation thrown by the downstream collector still propagates instead of being
        // swallowed.
        when (value.event) {
            "access-status" -> runCatching {
                termioJson.decodeFromString(MobileAccessStatusFrame.serializer(), value.data)
            }.getOrNull()?.let { flow.emit(DaemonControlFrame.AccessStatus(it)) }
            "routing-config-updated" -> runCatching {
                termioJson.decodeFromString(RoutingConfigUpdatedFrame.serializer(), value.data)
            }.getOrNull()?.let { flow.emit(DaemonControlFrame.RoutingConfigUpdated(it)) }
            "status" -> runCatching {
                termioJson.decodeFromString(DaemonEntitlementStatusFrame.serializer(), value.data)
            }.getOrNull()?.let { flow.emit(DaemonControlFrame.EntitlementStatus(it)) }
            "daemon-session" -> runCatching {
                termioJson.decodeFromString(DaemonSessionFrame.serializer(), value.data)
            }.getOrNull()?.let { flow.emit(DaemonControlFrame.DaemonSession(it)) }
            "state-snapshot" -> runCatching {
                termioJson.decodeFromString(StateSnapshotFrame.serializer(), value.data)
            }.getOrNull()?.let { flow.emit(DaemonControlFrame.StateSnapshot(it)) }
            else -> Unit // other events are ignored
        }
    }
}
