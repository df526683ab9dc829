package com.selderel.termio.store

import com.selderel.termio.model.PlatformNotification

/** Notification fetching and CRUD; [clear] is limited to the given scope. */
interface NotificationsSource {
    /** The notification feed. */
    suspend fun fetch(): List<PlatformNotification>
    /**
     * markRead and delete act on one notification by id; markAllRead covers every one.
     */
    suspend fun markRead(id: String)
    suspend fun markAllRead()
    suspend fun delete(id: String)
    suspend fun clear(scope: String)
}
