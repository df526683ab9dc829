/*
 * Builds the body of a column-scoped composable that shows one of three list segments chosen by
 * the segment index. State objects are passed in unread, and each branch reads only its own states
 * when the lambda runs, so recomposition follows only the states of the segment on screen. Every
 * store action is wrapped in a remembered callback. Most of those callbacks launch a coroutine in
 * the given scope that calls a suspend helper taking the store, so the click returns at once.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.selderel.termio.model.InboxThread
import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.store.InboxStore
import com.selderel.termio.store.NotificationsStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the inbox list's tab page. Renders the messages list for
 * segment 0, the files list for segment 1 and the notifications list for any
 * other segment, reading only the state that the shown segment needs.
 */
internal fun inboxListColumnContent(
    segment: Int,
    threads: List<InboxThread>,
    inboxStore: InboxStore,
    onOpenThread: (String) -> Unit,
    scope: CoroutineScope,
    notificationsStore: NotificationsStore,
    downloadFile: suspend (String) -> ByteArray,
    onOpenHtml: (File, String, String, String) -> Unit,
    onOpenNotificationDetail: (PlatformNotification) -> Unit,
    onOpenPane: (String) -> Unit,
    switchToTerminal: () -> Unit,
    livePaneIdsState: State<Set<String>>,
    daemonLiveState: State<Boolean>,
    loadingThreadsState: State<Boolean>,
    hasLoadedOnceState: State<Boolean>,
    lastOpenedThreadSlugState: State<String>,
    notificationsState: State<List<PlatformNotification>>,
    notifLoadingState: State<Boolean>,
    notifErrorState: State<String>,
    notifHasLoadedOnceState: State<Boolean>,
    lastOpenedFileIdState: State<String>,
    lastOpenedNotificationIdState: State<String>,
): @Composable ColumnScope.() -> Unit = {
    when (segment) {
        // The values are read into locals here, inside the composable lambda, so changes to these
        // states recompose this content while segment 0 is shown.
        0 -> {
            // Messages: threads plus live-pane and loading state.
            val livePanes = livePaneIdsState.value
            val daemonLive = daemonLiveState.value
            val loadingThreads = loadingThreadsState.value
            val hasLoadedOnce = hasLoadedOnceState.value
            val lastOpenedThreadSlug = lastOpenedThreadSlugState.value
            // Keyed on inboxStore alone, so MessagesSegment gets the same bound function reference
            // across recompositions and gets a new one only when the store instance changes.
            val tmp0_clearLastOpened = remember(inboxStore) {
                inboxStore::clearLastOpenedThread
            }
            // Keyed on both scope and inboxStore. If a different scope is passed in, a new lambda
            // is built that launches in that scope rather than in the one captured earlier.
            val tmp1_openThread = remember<(String) -> Unit>(scope, inboxStore) {
                { slug: String -> scope.launch {
                    openThread(inboxStore, slug)
                } }
            }
            val tmp2_refreshThreads = remember<() -> Unit>(scope, inboxStore) {
                { scope.launch {
                    refreshThreads(inboxStore)
                } }
            }
            val tmp3_refreshLiveStatus = remember<() -> Unit>(scope, inboxStore) {
                { scope.launch {
                    refreshLiveStatus(inboxStore)
                } }
            }
            // onOpenThread is the caller's callback and is passed through unwrapped. onOpenById
            // instead goes through openThread with the store in a launched coroutine.
            MessagesSegment(threads = threads, livePaneIds = livePanes, daemonLive = daemonLive, loadingThreads = loadingThreads, hasLoadedOnce = hasLoadedOnce, lastOpenedThreadSlug = lastOpenedThreadSlug, onClearLastOpenedThread = tmp0_clearLastOpened, onOpenThread = onOpenThread, onOpenById = tmp1_openThread, onRefresh = tmp2_refreshThreads, onRefreshLiveStatus = tmp3_refreshLiveStatus)
        }
        // The files segment reads the same notification list, loading, error and loaded-once
        // states as the notifications branch below, plus its own last opened file id.
        1 -> {
            // Files: the notifications state plus the last opened file.
            val notifications = notificationsState.value
            val loading = notifLoadingState.value
            val error = notifErrorState.value
            val hasLoaded = notifHasLoadedOnceState.value
            val lastOpenedFileId = lastOpenedFileIdState.value
            val tmp0_setLastOpened = remember(notificationsStore) {
                notificationsStore::setLastOpenedFile
            }
            val tmp2_clearLastOpened = remember(notificationsStore) {
                notificationsStore::clearLastOpenedFile
            }
            val tmp1_refreshFiles = remember<() -> Unit>(scope, notificationsStore) {
                { scope.launch {
                    refreshNotifications(notificationsStore)
                } }
            }
            // This handler does nothing with file bytes. It only launches markRead on the store
            // for the given id. The bytes come from the downloadFile function, which is passed to
            // FilesSegment on its own.
            val tmp3_onDownloadFile = remember<(String) -> Unit>(scope, notificationsStore) {
                { id: String -> scope.launch {
                    notificationsStore.markRead(id)
                } }
            }
            // onRetry is the launched refreshNotifications wrapper, so a retry in the files view
            // refreshes the shared notification state.
            FilesSegment(notifications = notifications, loading = loading, error = error, hasLoadedOnce = hasLoaded, lastOpenedFileId = lastOpenedFileId, onSetLastOpenedFile = tmp0_setLastOpened, onClearLastOpenedFile = tmp2_clearLastOpened, downloadFile = downloadFile, onRetry = tmp1_refreshFiles, onOpenHtml = onOpenHtml, onDownloadFile = tmp3_onDownloadFile)
        }
        else -> {
            // Notifications: the notifications state plus the last opened notification.
            val notifications = notificationsState.value
            val loading = notifLoadingState.value
            val error = notifErrorState.value
            val hasLoaded = notifHasLoadedOnceState.value
            val lastOpenedNotificationId = lastOpenedNotificationIdState.value
            // Clearing and setting the last opened notification are bound references on the store
            // that run synchronously. The handlers after these ones launch coroutines.
            val tmp0_clearLastOpened = remember(notificationsStore) {
                notificationsStore::clearLastOpenedNotification
            }
            val tmp1_setLastOpened = remember(notificationsStore) {
                notificationsStore::setLastOpenedNotification
            }
            val tmp2_clearSelection = remember<() -> Unit>(scope, notificationsStore) {
                { scope.launch {
                    clearNotificationsSelection(notificationsStore)
                } }
            }
            // Takes an id and launches openNotification. It is passed as onMarkReadAndOpen, apart
            // from onOpenNotification, which is the caller's callback taking a whole
            // PlatformNotification.
            val tmp3_markRead = remember<(String) -> Unit>(scope, notificationsStore) {
                { id: String -> scope.launch {
                    openNotification(notificationsStore, id)
                } }
            }
            // Takes an id and launches openNotificationDetail. It is passed to
            // NotificationsSegment as onOpenNotificationById.
            val tmp4_markRead = remember<(String) -> Unit>(scope, notificationsStore) {
                { id: String -> scope.launch {
                    openNotificationDetail(notificationsStore, id)
                } }
            }
            val tmp5_refresh = remember<() -> Unit>(scope, notificationsStore) {
                { scope.launch {
                    refreshNotifications(notificationsStore)
                } }
            }
            // Launches markAllNotificationsRead and is passed as onMarkAllRead.
            val tmp6_clearAll = remember<() -> Unit>(scope, notificationsStore) {
                { scope.launch {
                    markAllNotificationsRead(notificationsStore)
                } }
            }
            // Launches clearAllNotifications and is passed as onClearAll.
            val tmp7_setLast = remember<() -> Unit>(scope, notificationsStore) {
                { scope.launch {
                    clearAllNotifications(notificationsStore)
                } }
            }
            // onOpenPane and switchToTerminal are passed through unwrapped, so those actions run
            // on the caller's side without a coroutine launched here.
            NotificationsSegment(notifications = notifications, loading = loading, error = error, hasLoadedOnce = hasLoaded, lastOpenedNotificationId = lastOpenedNotificationId, onClearLastOpenedNotification = tmp0_clearLastOpened, onSetLastOpenedNotification = tmp1_setLastOpened, onClearSelection = tmp2_clearSelection, onMarkReadAndOpen = tmp3_markRead, onOpenNotification = onOpenNotificationDetail, onOpenPane = onOpenPane, onSwitchToTerminal = switchToTerminal, onOpenNotificationById = tmp4_markRead, onRefresh = tmp5_refresh, onMarkAllRead = tmp6_clearAll, onClearAll = tmp7_setLast)
        }
    }
}
