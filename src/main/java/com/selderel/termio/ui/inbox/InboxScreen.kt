/*
 * Composes the inbox tab as a small in-memory router: InboxScreen holds an InboxRoute and switches
 * between the segmented list, one agent thread, an HTML file viewer and a notification detail.
 * InboxList reads the inbox, notifications, pane-awaiting and daemon stores as Compose state and
 * passes every open back up as a callback. That callback either sets the route or calls the host's
 * navigation lambdas. The inbox store stays subscribed with the screen's coroutine scope while the
 * screen is composed and is unsubscribed on dispose. The row composables at the end are stateless
 * and take their actions as lambdas.
 */
package com.selderel.termio.ui.inbox

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.InboxThread
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.FileInboxStore
import com.selderel.termio.store.InboxStore
import com.selderel.termio.store.NotificationRoute
import com.selderel.termio.store.NotificationsStore
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.route
import com.selderel.termio.ui.banners.OfflineModeBanner
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioListDivider
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.ImageLightboxPager
import com.selderel.termio.ui.image.LightboxItem
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.usercenter.HtmlViewerScreen
import kotlinx.coroutines.launch

/**
 * Inbox tab: agent threads, files and platform notifications in three segments, with the panes
 * waiting on the user above them. Opening a thread, an HTML file or a notification swaps the
 * list for that view; Back returns to the list.
 */
@Composable
fun InboxScreen(
    inboxStore: InboxStore,
    paneAwaitingStore: PaneAwaitingStore,
    fileInboxStore: FileInboxStore,
    notificationsStore: NotificationsStore,
    onOpenPaneTerminal: (String) -> Unit,
    onGoFollowing: () -> Unit,
    daemonStore: DaemonStore,
    modifier: Modifier = Modifier,
    downloadFile: (suspend (String) -> ByteArray?)? = null,
    selectedPaneId: String? = null,
    onRequestPaywall: () -> Unit = {},
    onImmersiveChange: (Boolean) -> Unit = {},
    deepLinkSlug: String? = null,
    onDeepLinkConsumed: () -> Unit = {},
) {
    // The scope is tied to InboxScreen's composition; the store subscription and the thread
    // screen's sends and loads all run on it.
    val scope = rememberCoroutineScope()
    // Held with remember rather than rememberSaveable, so the open view does not survive activity
    // recreation and starts again at the list.
    var route by remember { mutableStateOf<InboxRoute>(InboxRoute.List) }
    // The child views' back controls and the system Back below all go through this one lambda.
    val back = { route = InboxRoute.List }

    // Keyed on the store instance: a new store unsubscribes the old one on dispose and subscribes
    // the new one.
    DisposableEffect(inboxStore) {
        inboxStore.subscribe(scope)
        UnsubscribeOnDispose(inboxStore)
    }
    // The Unit key runs this once per entry into composition. Launching load as a child lets the
    // notifications load start without waiting for it.
    LaunchedEffect(Unit) {
        launch { inboxStore.load() }
        loadNotifications(notificationsStore)
    }
    // A tapped inbox push opens its agent's thread, as tapping the thread's row does.
    LaunchedEffect(deepLinkSlug) {
        // onDeepLinkConsumed lets the caller reset the slug to null. Without that reset, a second
        // push for the same slug would leave the key unchanged and would not reopen the thread.
        if (deepLinkSlug != null) {
            route = InboxRoute.Thread(deepLinkSlug)
            onDeepLinkConsumed()
        }
    }
    // Any view opened over the list hides the tab chrome.
    LaunchedEffect(route) { onImmersiveChange(route != InboxRoute.List) }
    // Enabled only off the list, so Back on the list falls through to outer handlers.
    BackHandler(enabled = route != InboxRoute.List, onBack = back)

    GlassBackground {
        // r is a stable local copy of the delegated route, so the smart casts to Thread, Html and
        // NotificationDetail hold inside each branch.
        when (val r = route) {
            InboxRoute.List -> InboxList(
                inboxStore, paneAwaitingStore, notificationsStore, daemonStore, modifier, downloadFile,
                onOpenThread = { slug -> route = InboxRoute.Thread(slug) },
                onOpenHtml = { file, filename, token, mimeType -> route = InboxRoute.Html(file, filename, token, mimeType) },
                onOpenNotification = { notification ->
                    when (val target = notification.route()) {
                        is NotificationRoute.Pane -> {
                            // A pane notification first selects that pane's terminal and then
                            // switches tabs; a Terminal route only switches, and a Subscription
                            // route opens the paywall.
                            onOpenPaneTerminal(target.paneId)
                            onGoFollowing()
                        }
                        is NotificationRoute.Terminal -> onGoFollowing()
                        is NotificationRoute.Subscription -> onRequestPaywall()
                        is NotificationRoute.Detail -> route = InboxRoute.NotificationDetail(notification)
                    }
                },
                onOpenPane = { paneId ->
                    onOpenPaneTerminal(paneId)
                    onGoFollowing()
                },
            )
            is InboxRoute.Thread -> {
                // The thread branch collects these flows itself because InboxList, which also
                // collects them, is not composed while a thread is open.
                val threads by inboxStore.threads.collectAsState()
                val messagesByThread by inboxStore.messagesByThread.collectAsState()
                val hasMoreByThread by inboxStore.hasMoreByThread.collectAsState()
                val livePaneIds by inboxStore.livePaneIds.collectAsState()
                val daemonLive by inboxStore.daemonLive.collectAsState()
                // A slug absent from threads, as a deep link can supply, gets a placeholder thread
                // whose display name is the slug.
                val thread = threads.firstOrNull { it.agentSlug == r.slug } ?: InboxThread(agentSlug = r.slug, agentDisplay = r.slug)
                // Keyed on the slug, so opening another thread starts with fresh loading and
                // sending flags.
                val loadingEarlier = remember(r.slug) { mutableStateOf(false) }
                val sending = remember(r.slug) { mutableStateOf(false) }
                val listState = rememberLazyListState()
                val messages = messagesByThread[r.slug].orEmpty()
                // loadThread runs each time a slug is entered; closeThread runs when the branch
                // leaves composition or the slug key changes.
                LaunchedEffect(r.slug) { inboxStore.loadThread(r.slug) }
                DisposableEffect(r.slug) { onDispose { inboxStore.closeThread() } }
                // Keyed on the message count, so this runs on every growth or shrink of the list,
                // not on edits to existing messages.
                LaunchedEffect(messages.size) {
                    // With more history, one extra list item is counted in the index: 20 messages
                    // with hasMore scroll to index 20, and 20 without it scroll to 19.
                    if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1 + if (hasMoreByThread[r.slug] == true) 1 else 0)
                }
                InboxThreadScreenContent(
                    modifier = modifier,
                    listState = listState,
                    store = inboxStore,
                    thread = thread,
                    messages = messages,
                    isEnded = InboxStore.resolvedEnded(thread, livePaneIds, daemonLive),
                    hasMore = hasMoreByThread[r.slug] == true,
                    loadingEarlier = loadingEarlier,
                    sending = sending,
                    scope = scope,
                    onBack = back,
                )
            }
            is InboxRoute.Html -> HtmlViewerScreen(file = r.file, filename = r.filename, onBack = back)
            is InboxRoute.NotificationDetail -> NotificationDetail(r.notification, modifier, back)
        }
    }
}

/**
 * Draws the segmented list: segment 0 shows agent threads, 1 shows files and any other value shows
 * platform notifications. The header menu and the empty texts follow the selected segment. Opening
 * is delegated to callbacks, except file taps, which download through FilesSegmentDownloadAction
 * and may show the image lightbox or an error line.
 */
@Composable
private fun InboxList(
    inboxStore: InboxStore,
    paneAwaitingStore: PaneAwaitingStore,
    notificationsStore: NotificationsStore,
    daemonStore: DaemonStore,
    modifier: Modifier,
    downloadFile: (suspend (String) -> ByteArray?)?,
    onOpenThread: (String) -> Unit,
    onOpenHtml: (java.io.File, String, String, String) -> Unit,
    onOpenNotification: (PlatformNotification) -> Unit,
    onOpenPane: (String) -> Unit,
) {
    // This scope is cancelled when the list leaves composition, for example when a thread or
    // notification view replaces it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val threads by inboxStore.threads.collectAsState()
    val hasLoadedOnce by inboxStore.hasLoadedOnce.collectAsState()
    val livePaneIds by inboxStore.livePaneIds.collectAsState()
    val daemonLive by inboxStore.daemonLive.collectAsState()
    val notifications by notificationsStore.notifications.collectAsState()
    val notificationsLoading by notificationsStore.isLoading.collectAsState()
    val notificationsError by notificationsStore.error.collectAsState()
    // Collected so the waiting section follows the live statuses.
    val statuses by paneAwaitingStore.statuses.collectAsState()
    // The entries are recomputed only when the collected statuses value changes; statuses itself
    // serves only as the remember key.
    val awaiting = remember(statuses) { paneAwaitingStore.getAwaitingEntries() }
    // The initial value of false keeps the offline banner hidden until the flow emits.
    val offline by daemonStore.activeDaemonOfflineFlow.collectAsState(initial = false)
    // Plain remember, so the segment resets to messages whenever the list re-enters composition,
    // such as on returning from a thread.
    var segment by remember { mutableIntStateOf(0) }
    val bulkMenuOpen = remember { mutableStateOf(false) }
    val confirmArchiveAll = remember { mutableStateOf(false) }
    // The open flag, the error text and the lightbox bytes are shared by every file row's action,
    // so the segment has one error line and one lightbox.
    val opening = remember { mutableStateOf(false) }
    val openError = remember { mutableStateOf<String?>(null) }
    val lightboxBytes = remember { mutableStateOf<ByteArray?>(null) }
    val fg = TermioTokens.fgPrimary()
    val muted = TermioTokens.fgMuted()

    // The labels' order must match the segment indexes below (0 messages, 1 files, then
    // notifications), since a pill's index becomes the segment value.
    val labels = inboxSegmentLabels(
        messageUnread = inboxStore.totalUnread,
        notifications = notifications,
        messagesLabel = stringResource(R.string.inbox_segment_messages),
        messagesUnreadFormat = stringResource(R.string.inbox_segment_messages_unread),
        filesLabel = stringResource(R.string.inbox_segment_files),
        filesUnreadLabel = stringResource(R.string.inbox_segment_files_unread),
        notificationsLabel = stringResource(R.string.inbox_segment_notifications),
        notificationsUnreadFormat = stringResource(R.string.inbox_segment_notifications_unread),
    )

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = TermioSpacing.screenGutter, top = TermioSpacing.md, end = TermioSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.nav_inbox), Modifier.weight(1f), style = TermioType.headingMd.copy(color = fg))
            Box {
                IconButton(onClick = { bulkMenuOpen.value = true }, modifier = Modifier.testTagId("inbox-bulk-menu")) {
                    Icon(Icons.Filled.MoreVert, null, tint = muted)
                }
                DropdownMenu(expanded = bulkMenuOpen.value, onDismissRequest = { bulkMenuOpen.value = false }) {
                    // Archiving applies only to threads. Both notification-backed segments, files
                    // and notifications, get the mark-read and clear-read sweeps.
                    if (segment == 0) {
                        // BulkMenuContent returns a composable lambda, which the trailing ()
                        // invokes at once inside the menu scope.
                        BulkMenuContent(
                            onArchiveRead = { scope.launch { archiveReadInboxThreads(inboxStore) } },
                            bulkMenuOpen = bulkMenuOpen,
                            confirmArchiveAll = confirmArchiveAll,
                        )()
                    } else {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.sweep_mark_all_read)) },
                            onClick = {
                                bulkMenuOpen.value = false
                                scope.launch { markAllNotificationsRead(notificationsStore) }
                            },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.inbox_clear_read)) },
                            onClick = {
                                bulkMenuOpen.value = false
                                scope.launch { clearReadNotifications(notificationsStore) }
                            },
                        )
                    }
                }
            }
        }
        OfflineModeBanner(offline, null)
        // The waiting section appears only while at least one pane awaits the user, above the
        // segment pills and for every segment.
        if (awaiting.isNotEmpty()) {
            Column(Modifier.padding(horizontal = TermioSpacing.screenGutter)) {
                Text(stringResource(R.string.inbox_waiting_you), style = TermioType.headingSm.copy(color = fg))
                awaiting.forEach { entry ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenPane(entry.paneId) }.padding(vertical = TermioSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An Awaiting status shows its question. A blank or missing question, or
                        // any other status, falls back to the pane id.
                        Text(
                            (entry.status as? PaneStatus.Awaiting)?.question?.takeIf { it.isNotBlank() } ?: entry.paneId,
                            Modifier.weight(1f),
                            style = TermioType.bodySm.copy(color = fg),
                            maxLines = 2,
                        )
                        // The icon button consumes its own tap, so dismissing an entry does not
                        // also open the pane as the row's click would.
                        IconButton(onClick = { paneAwaitingStore.dismissLocally(entry.paneId) }) {
                            Icon(Icons.Filled.Close, null, tint = muted)
                        }
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.sm).testTagId("inboxSegment"),
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        ) {
            labels.forEachIndexed { index, label ->
                val selected = index == segment
                // Tapping a pill changes only local state; the selected pill gets the accent text
                // and a translucent accent background.
                Text(
                    label,
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) TermioTokens.accent().copy(alpha = 0.18f) else TermioTokens.bgElevated())
                        .clickable { segment = index }
                        .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xs),
                    style = TermioType.caption.copy(color = if (selected) TermioTokens.accent() else muted),
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = TermioTokens.borderSoft().copy(alpha = 0.5f))
        // Any segment value other than 0 and 1 falls to the notifications branch.
        when (segment) {
            0 -> LazyColumn(Modifier.fillMaxSize()) {
                // The empty text waits for hasLoadedOnce, so it does not show before the first
                // load has finished.
                if (threads.isEmpty() && hasLoadedOnce) {
                    item { EmptyText(stringResource(R.string.inbox_no_messages)) }
                }
                // Keys are agent slugs, so threads must not repeat a slug; LazyColumn rejects
                // duplicate keys.
                items(
                    threads.size,
                    key = { threads[it].agentSlug },
                    itemContent = ThreadItemContent(
                        threads, livePaneIds, daemonLive, onOpenThread,
                        onDeleteThread = { slug -> scope.launch { deleteInboxThread(inboxStore, slug) } },
                    ),
                )
            }
            1 -> {
                // Files are filtered from the same notification list, so this segment shares the
                // notifications store's loading and error state.
                val files = notifications.fileNotifications()
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(TermioSpacing.md)) {
                    // A failed file open shows its message as the first row, above the files.
                    openError.value?.let { item { Text(it, style = TermioType.caption.copy(color = TermioTokens.statusErr())) } }
                    if (files.isEmpty() && !notificationsLoading) {
                        // A load error replaces the generic empty text, and both wait until
                        // loading stops.
                        item { EmptyText(notificationsError ?: stringResource(R.string.inbox_no_files)) }
                    }
                    items(files, key = { it.id }) { n ->
                        val payload = n.payload ?: return@items
                        // Remembered per notification value, so the action and the
                        // lastOpenedFileMarker value it was built with are rebuilt only when n
                        // changes.
                        val open = remember(n) {
                            FilesSegmentDownloadAction(
                                downloadFile, lastOpenedFileMarker(notificationsStore), n,
                                { id -> scope.launch { markNotificationRead(notificationsStore, id) } },
                                scope, opening, openError, context, payload, onOpenHtml, lightboxBytes,
                            )
                        }
                        FileRow(n, open)
                    }
                }
            }
            else -> {
                val items = notifications.platformNotifications()
                LazyColumn(Modifier.fillMaxSize()) {
                    if (items.isEmpty() && !notificationsLoading) {
                        item { EmptyText(notificationsError ?: stringResource(R.string.inbox_no_notifications)) }
                    }
                    items(items, key = { it.id }) { n ->
                        NotificationRow(
                            n,
                            onOpen = {
                                notificationsStore.markLastOpenedNotification(n.id)
                                if (!n.read) scope.launch { markNotificationRead(notificationsStore, n.id) }
                                onOpenNotification(n)
                            },
                            onDelete = { scope.launch { deleteNotification(notificationsStore, n.id) } },
                        )
                        // A divider follows every notification row, including the last.
                        TermioListDivider()
                    }
                }
            }
        }
    }

    // Placed outside the Column so the alert overlays any segment; confirmArchiveAll, set through
    // the bulk menu, drives its visibility.
    TermioAlert(
        title = stringResource(R.string.inbox_archive_confirm),
        visible = confirmArchiveAll.value,
        onDismiss = { confirmArchiveAll.value = false },
        confirmLabel = stringResource(R.string.inbox_archive_all),
        dismissLabel = stringResource(R.string.action_cancel),
        destructive = true,
        onConfirm = { scope.launch { archiveAllInboxThreads(inboxStore) } },
    )
    val bytes = lightboxBytes.value
    // The lightbox is visible exactly while bytes are held, and closing it clears them; it always
    // shows one item starting at index 0.
    ImageLightboxPager(bytes != null, { lightboxBytes.value = null }, bytes?.let { listOf(LightboxItem.Bytes(it)) } ?: emptyList(), 0)
}

/** One agent thread of the messages list; [onDelete] removes the thread. */
@Composable
internal fun ThreadRow(thread: InboxThread, ended: Boolean, onOpen: () -> Unit, onDelete: () -> Unit) {
    val muted = TermioTokens.fgMuted()
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm)
            .testTagId("inbox-thread-${thread.agentSlug}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
    ) {
        AgentAvatar(thread.agentDisplay, thread.agentColor, 40.dp)
        Column(Modifier.weight(1f)) {
            // An ended thread's name is dimmed to the muted color.
            Text(thread.agentDisplay, style = TermioType.body.copy(color = if (ended) muted else TermioTokens.fgPrimary()), maxLines = 1)
            thread.lastBody?.let { Text(it, style = TermioType.caption.copy(color = muted), maxLines = 1) }
        }
        // A zero timestamp hides the age; the Double is truncated to whole milliseconds for
        // relativeTime.
        if (thread.lastCreatedAtMs > 0.0) {
            Text(relativeTime(thread.lastCreatedAtMs.toLong()), style = TermioType.caption.copy(color = muted))
        }
        // Unread threads show a dot rather than a count.
        if (thread.unreadCount > 0) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(TermioTokens.accent()))
        }
        // The delete button consumes its tap, so it does not also open the thread.
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, null, tint = muted) }
    }
}

/** One file sent to the phone; tapping downloads and opens it. */
@Composable
private fun FileRow(notification: PlatformNotification, onOpen: () -> Unit) {
    // A notification without a payload draws no row at all.
    val payload = notification.payload ?: return
    val muted = TermioTokens.fgMuted()
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = TermioSpacing.sm).testTagId("inbox-file-row-${notification.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
    ) {
        Text(fileGlyph(payload.mimeType, payload.filename), style = TermioType.headingMd)
        Column(Modifier.weight(1f)) {
            Text(payload.filename, style = TermioType.body.copy(color = TermioTokens.fgPrimary()), maxLines = 1)
            // For example, a file's size and its age are joined on one caption line, separated by
            // a middle dot.
            Text(
                "${humanFileSize(payload.size)} · ${relativeTime(notification.createdAtMs)}",
                style = TermioType.caption.copy(color = muted),
            )
        }
        if (!notification.read) Box(Modifier.size(8.dp).clip(CircleShape).background(TermioTokens.accent()))
    }
}

/** One platform notification: kind glyph, title, body and age. */
@Composable
private fun NotificationRow(notification: PlatformNotification, onOpen: () -> Unit, onDelete: () -> Unit) {
    // The notification's kind picks both the icon and its tint.
    val visual = NotificationKindVisual.resolve(notification.kind)
    val muted = TermioTokens.fgMuted()
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm)
            .testTagId("inbox-notification-${notification.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
    ) {
        Icon(visual.icon, null, Modifier.size(22.dp), tint = visual.tint())
        Column(Modifier.weight(1f)) {
            // Read notifications dim their title; the body is always muted and is cut at two
            // lines.
            Text(
                notification.title,
                style = TermioType.body.copy(color = if (notification.read) muted else TermioTokens.fgPrimary()),
                maxLines = 1,
            )
            Text(notification.body, style = TermioType.caption.copy(color = muted), maxLines = 2)
        }
        Text(relativeTime(notification.createdAtMs), style = TermioType.caption.copy(color = muted))
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, null, tint = muted) }
    }
}

/**
 * Shows one notification in full, with no line limits on the title or body. Its back button calls
 * the same lambda as the system Back.
 */
@Composable
private fun NotificationDetail(notification: PlatformNotification, modifier: Modifier, onBack: () -> Unit) {
    val fg = TermioTokens.fgPrimary()
    Column(modifier.fillMaxSize().padding(TermioSpacing.md), verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = fg) }
        Text(notification.title, style = TermioType.headingMd.copy(color = fg))
        Text(relativeTime(notification.createdAtMs), style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
        Text(notification.body, style = TermioType.body.copy(color = fg))
    }
}

@Composable
private fun EmptyText(text: String) {
    // Every empty or error state in the three segments uses this centered, muted caption.
    Box(Modifier.fillMaxWidth().padding(TermioSpacing.xl), contentAlignment = Alignment.Center) {
        Text(text, style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
    }
}
