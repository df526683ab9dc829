package com.selderel.termio.store

import android.util.Log
import com.selderel.termio.model.PlatformNotification
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * StateFlow holder for the in-app Notifications screen.
 * [hasLoadedOnce] lets the UI show a skeleton to avoid an empty flash
 * before the first fetch completes.
 */
class NotificationsStore(private val source: NotificationsSource) {
    private val _notifications = MutableStateFlow<List<PlatformNotification>>(emptyList())
    val notifications: StateFlow<List<PlatformNotification>> = _notifications.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _hasLoadedOnce = MutableStateFlow(false)
    val hasLoadedOnce: StateFlow<Boolean> = _hasLoadedOnce.asStateFlow()

    /**
     * Id of the last file opened from the Notifications inbox.
     * Null when none is marked.
     */
    private val _lastOpenedFileId = MutableStateFlow<String?>(null)
    val lastOpenedFileId: StateFlow<String?> = _lastOpenedFileId.asStateFlow()

    /**
     * Id of the last notification opened from the Notifications inbox.
     * Null when none is marked.
     */
    private val _lastOpenedNotificationId = MutableStateFlow<String?>(null)
    val lastOpenedNotificationId: StateFlow<String?> = _lastOpenedNotificationId.asStateFlow()

    /**
     * Recounted from the current list on every read and not a flow, so observers must collect
     * notifications to see it change.
     */
    val unreadCount: Int get() = _notifications.value.count { !it.read }

    fun markLastOpenedFile(id: String) {
        _lastOpenedFileId.value = id
    }

    fun clearLastOpenedFile() {
        _lastOpenedFileId.value = null
    }

    fun markLastOpenedNotification(id: String) {
        _lastOpenedNotificationId.value = id
    }

    fun clearLastOpenedNotification() {
        _lastOpenedNotificationId.value = null
    }

    /**
     * Load the list. The [hasLoadedOnce] flag flips TRUE in a `finally` block,
     * NOT inside the `try` body, so an exception can't leave the skeleton in
     * its loading state.
     */
    suspend fun load() {
        // Clearing the error first means a retry never keeps showing the message from an earlier
        // failed load.
        _isLoading.value = true
        _error.value = null
        try {
            _notifications.value = source.fetch()
        } catch (e: CancellationException) {
            // Never swallow cancellation.
            throw e
        } catch (e: Exception) {
            // Log the exception class + message; the user-facing string stays generic.
            Log.w("NotificationsStore", "load() failed: ${e::class.java.simpleName}: ${e.message}", e)
            // The previous list is left as it was, so a failed refresh still shows what was last
            // fetched.
            _error.value = "Couldn't load notifications. Check your connection and try again."
        } finally {
            _isLoading.value = false
            // Set even on failure, so the UI leaves its skeleton and can show the error.
            _hasLoadedOnce.value = true
        }
    }

    suspend fun markRead(id: String) {
        // The local list changes first. Any failure from the source is ignored and never rolled
        // back, so the entry stays read locally.
        _notifications.value = _notifications.value.map { current ->
            if (current.id == id) current.copy(read = true) else current
        }
        runCatching { source.markRead(id) }
    }

    suspend fun markAllRead() {
        _notifications.value = _notifications.value.map { it.copy(read = true) }
        runCatching { source.markAllRead() }
    }

    suspend fun delete(id: String) {
        // An unknown id leaves the list unchanged.
        _notifications.value = _notifications.value.filterNot { it.id == id }
        runCatching { source.delete(id) }
    }

    suspend fun clear(scope: String) {
        // Only "all" empties the list. Any other scope drops just the read entries. The scope
        // string goes to the source as given.
        _notifications.value = if (scope == "all") {
            emptyList()
        } else {
            _notifications.value.filterNot { it.read }
        }
        runCatching { source.clear(scope) }
    }
}
