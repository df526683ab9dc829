package com.selderel.termio.ui.inbox

import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.store.NotificationsSource

/** Demo-mode [NotificationsSource] backed by the mock fixtures; write ops are no-ops. */
class MockNotificationsSource : NotificationsSource {
    /**
     * Always the same fixture list, and the writes below change nothing, so read and deleted state
     * resets on the next fetch.
     */
    override suspend fun fetch() = MockInboxFixtures.notifications
    override suspend fun markRead(id: String) {}
    override suspend fun markAllRead() {}
    override suspend fun delete(id: String) {}
    override suspend fun clear(scope: String) {}
}
