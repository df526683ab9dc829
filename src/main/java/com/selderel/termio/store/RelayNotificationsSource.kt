/*
 * Adapts a RelayClient to NotificationsSource, mapping fetch, mark-read, delete and clear
 * one-to-one onto relay calls, with no state kept here.
 */
package com.selderel.termio.store

import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.network.RelayClient

/** Relay-backed implementation of [NotificationsSource]. */
class RelayNotificationsSource(private val relay: RelayClient) : NotificationsSource {
    override suspend fun fetch(): List<PlatformNotification> = relay.fetchNotifications()
    /**
     * The single-item calls take an id, while clear takes a scope string instead.
     */
    override suspend fun markRead(id: String) = relay.markNotificationRead(id)
    override suspend fun markAllRead() = relay.markAllNotificationsRead()
    override suspend fun delete(id: String) = relay.deleteNotification(id)
    override suspend fun clear(scope: String) = relay.clearNotifications(scope)
}
