package com.selderel.termio.ui.panes

import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.SelectionStyle
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.UserEntryFailureState
import com.selderel.termio.model.asSyntheticPaneEntry
import com.selderel.termio.model.cleanLabel
import com.selderel.termio.network.RelayClient
import com.selderel.termio.network.RelayError
import com.selderel.termio.store.AskUserQuestionCardPrefs
import com.selderel.termio.store.AwaitingPaneEntry
import com.selderel.termio.store.ConversationStore
import com.selderel.termio.store.CrewActions
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.FileInboxStore
import com.selderel.termio.store.HiddenPaneStore
import com.selderel.termio.store.LatencyStore
import com.selderel.termio.store.MessageDraftStore
import com.selderel.termio.store.PaneActions
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.PaneMRUStore
import com.selderel.termio.store.PaneNameStore
import com.selderel.termio.store.PaneOrderStore
import com.selderel.termio.store.PaneStatusStore
import com.selderel.termio.store.PaneStore
import com.selderel.termio.store.PendingFileAttachment
import com.selderel.termio.store.ProjectOrderStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.store.SnapshotStore
import com.selderel.termio.ui.approval.ApprovalInline
import com.selderel.termio.ui.approval.AskUserQuestionSheet
import com.selderel.termio.ui.approval.AwaitingPanesBanner
import com.selderel.termio.ui.approval.TextInputSheet
import com.selderel.termio.ui.banners.OfflineBlockerOverlay
import com.selderel.termio.ui.banners.OfflineModeBanner
import com.selderel.termio.ui.banners.ReconnectingBanner
import com.selderel.termio.ui.banners.shouldShowReconnectingBanner
import com.selderel.termio.ui.composer.ComposerView
import com.selderel.termio.ui.composer.shouldShowControlKeyToolbarToggle
import com.selderel.termio.ui.designsystem.TerminalWallpaperLayer
import com.selderel.termio.ui.designsystem.TermioGlass
import com.selderel.termio.ui.designsystem.TermioMenu
import com.selderel.termio.ui.designsystem.TermioMenuItem
import com.selderel.termio.ui.designsystem.TermioSnackbarHost
import com.selderel.termio.ui.designsystem.TermioSnackbarKind
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.floatingDiscSurface
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.rememberTermioSnackbarState
import com.selderel.termio.ui.messages.FailedMessagesBanner
import com.selderel.termio.ui.messages.FailedMessagesSheet
import com.selderel.termio.ui.messages.PaneHistoryDialog
import com.selderel.termio.ui.messages.failedUserEntries
import com.selderel.termio.ui.messages.shouldPresentFailedMessagesSheet
import com.selderel.termio.ui.subscription.LocalPaywallPresenter
import com.selderel.termio.ui.terminal.RawTerminalInputBridge
import com.selderel.termio.ui.terminal.RawTerminalKeyboardView
import com.selderel.termio.ui.terminal.RealTermState
import com.selderel.termio.ui.terminal.RealTerminalSurface
import com.selderel.termio.ui.terminal.TerminalControlButton
import com.selderel.termio.ui.terminal.TerminalControlColumn
import com.selderel.termio.ui.terminal.TerminalControlId
import com.selderel.termio.ui.terminal.TerminalFontStabilityStore
import com.selderel.termio.ui.terminal.TerminalOpenLatencySample
import com.selderel.termio.ui.terminal.TerminalView
import com.selderel.termio.ui.terminal.liveBorderOverlay
import com.selderel.termio.ui.terminal.realTerminalBorderState
import com.selderel.termio.ui.terminal.terminalEdgeInset
import com.selderel.termio.ui.testTagId
import com.selderel.termio.util.flattenedOrderedPanes
import com.selderel.termio.util.paneIdWithCoord
import com.selderel.termio.util.panesInEffectiveGroup
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Alpha applied to the soft border colour of the history disc's circular outline.
 */
private const val FLOATING_DISC_BORDER_ALPHA = 0.35f
private const val FLOATING_DISC_FILL_ALPHA = 0.2f
/**
 * Size of the visible circle drawn inside the 44 dp touch boxes of the history disc and the pane
 * mini grid, so the hit area stays larger than what is drawn.
 */
internal val FLOATING_DISC_VISIBLE_SIZE: Dp = TermioGlass.floatingDiscVisibleSize

/**
 * snapshotStoreFor and conversationStoreFor are called once per pane id, and each gets a lambda
 * that reads the pane's daemon id from PaneStore again whenever it is invoked. evictSnapshotStore
 * is called only when the hysteresis drops a vanished pane. persistSelectedPaneId gets the pane id
 * on every select, reply and text send, and null on exit or deselect. The live terminal is used
 * only when useRealTerminal is true and relayClient is non-null; otherwise the snapshot-based
 * TerminalView is shown.
 */
@Composable
fun TerminalTab(
    paneStore: PaneStore,
    statusStore: PaneStatusStore,
    hiddenStore: HiddenPaneStore,
    nameStore: PaneNameStore,
    mruStore: PaneMRUStore,
    orderStore: PaneOrderStore,
    daemonStore: DaemonStore,
    awaitingStore: PaneAwaitingStore,
    actions: PaneActions,
    snapshotStoreFor: (String, () -> Int?) -> SnapshotStore,
    evictSnapshotStore: (String) -> Unit = {},
    conversationStoreFor: (String, Int?, () -> Int?) -> ConversationStore,
    draftStore: MessageDraftStore,
    focusMacOnSelect: Boolean,
    persistSelectedPaneId: (String?) -> Unit,
    initialSelectedPaneId: String?,
    showNavArrows: Boolean = true,
    showPaneHeader: Boolean = true,
    alwaysShowAskUserQuestion: Boolean = false,
    terminalShowCursor: Boolean = true,
    showControlKeyToolbar: Boolean = true,
    showKeyboardAccessory: Boolean = false,
    onOpenSettings: () -> Unit = {},
    showFloatingIcons: Boolean = true,
    terminalWrapLines: Boolean = false,
    terminalAutoScroll: Boolean = true,
    sharedImage: ByteArray? = null,
    deepLinkPaneId: String? = null,
    terminalFontSize: Float = 13f,
    blockCursor: Boolean = false,
    edgeInset: Int = 0,
    scrollbackLines: Int = 500,
    terminalLineSpacing: Float = 1.5f,
    wallpaperUri: String? = null,
    wallpaperDim: Float = 0.7f,
    wallpaperBlur: Float = 0f,
    latencyStore: LatencyStore? = null,
    fileInboxStore: FileInboxStore? = null,
    sessionsStore: SessionsStore? = null,
    projectOrderStore: ProjectOrderStore? = null,
    crewActions: CrewActions? = null,
    selectedProject: String = "",
    onCreatePane: ((String, Int, String) -> Unit)? = null,
    onTerminalActiveChanged: (Boolean) -> Unit = {},
    onExitToParent: () -> Unit = {},
    onPaneOpened: () -> Unit = {},
    onDeepLinkConsumed: () -> Unit = {},
    relayClient: RelayClient? = null,
    useRealTerminal: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Every store start and every send below is launched in this scope, so that work is cancelled
    // when the tab leaves composition.
    val scope = rememberCoroutineScope()
    val state by paneStore.state.collectAsState()
    // Without a sessions store the board is collected from a new empty flow, so it always reads as
    // an empty list.
    val sessionsBoard by (sessionsStore?.board ?: MutableStateFlow(emptyList<SessionRow>())).collectAsState()
    val activeDaemonOffline by daemonStore.activeDaemonOfflineFlow.collectAsState(initial = false)
    val activeDaemonConfirmedOnline by daemonStore.activeDaemonConfirmedOnlineFlow.collectAsState(initial = false)
    // Selected pane; null means the picker is shown. It may be a live PaneStore entry or a
    // synthetic entry built from a session row.
    var selectedPane by remember { mutableStateOf<PaneEntry?>(null) }
    var showPaneSwitchMenu by remember { mutableStateOf(false) }

    // Makes the pane current, passes its id to persistSelectedPaneId and marks it opened in the
    // sessions store. The focus request runs in the background only when focusMacOnSelect and
    // focusOnMac are both true, and runCatching discards any failure so a failed focus leaves the
    // selection in place.
    fun selectPane(pane: PaneEntry, focusOnMac: Boolean = true) {
        selectedPane = pane
        persistSelectedPaneId(pane.paneId)
        sessionsStore?.markOpened(pane.paneId)
        if (focusMacOnSelect && focusOnMac) {
            scope.launch { runCatching { actions.focusPane(pane.paneId) } }
        }
    }

    // The live PaneStore entry wins over a synthetic entry built from the given session rows. If
    // neither gives a pane, the call returns without changing anything.
    fun routeToPane(paneId: String, board: List<SessionRow>, focusOnMac: Boolean = true) {
        val pane = state.panes.firstOrNull { it.paneId == paneId }
            ?: board.firstOrNull { it.paneId == paneId }?.asSyntheticPaneEntry()
            ?: return
        selectPane(pane, focusOnMac)
    }

    // Clears the selection so the picker shows on the next composition, persists null, and tells
    // the parent last.
    fun exitTerminal() {
        selectedPane = null
        persistSelectedPaneId(null)
        onExitToParent()
    }

    // Keyed on selectedPane, so each change disposes the old effect first: going from one pane to
    // another reports false and then true, and leaving composition reports false.
    DisposableEffect(selectedPane) {
        onTerminalActiveChanged(selectedPane != null)
        onDispose { onTerminalActiveChanged(false) }
    }

    // Runs once for the life of the tab. It starts the status and awaiting stores in the tab scope
    // and launches startActiveRoutingPane so the effect body returns at once. On dispose it stops
    // the pane, status and awaiting stores together.
    DisposableEffect(Unit) {
        statusStore.start(scope)
        awaitingStore.start(scope)
        scope.launch { startActiveRoutingPane(daemonStore, paneStore, scope) }
        onDispose {
            paneStore.stop()
            statusStore.stop()
            awaitingStore.stop()
        }
    }

    // Number of consecutive updates in which the selected pane was missing from the store.
    // PaneSelectionHysteresis uses it to decide when to deselect, and it goes back to 0 whenever
    // the pane is seen again.
    var missingSelectionStreak by remember { mutableIntStateOf(0) }

    // Keeps the selected pane in sync with the store; a pane that disappears is only
    // dropped after the hysteresis decides it is really gone.
    LaunchedEffect(state.panes, initialSelectedPaneId, sessionsBoard) {
        // A restored id is applied only while nothing is selected. routeToPane sets selectedPane
        // synchronously, so the checks below already see the restored pane.
        if (selectedPane == null) {
            initialSelectedPaneId?.let { routeToPane(it, sessionsBoard) }
        }
        val current = selectedPane ?: return@LaunchedEffect
        val fresh = state.panes.firstOrNull { it.paneId == current.paneId }
        // Same id but a changed entry: the fresh copy is swapped in so everything derived from the
        // pane reads the latest store data.
        if (fresh != null && fresh != current) {
            selectedPane = fresh
            missingSelectionStreak = 0
        } else if (fresh != null) {
            missingSelectionStreak = 0
        } else {
            // The pane is absent from PaneStore. The first argument says so, and the second says
            // whether the sessions board still lists the pane. The result carries the next streak
            // and whether to deselect now.
            val result = PaneSelectionHysteresis.evaluate(
                false,
                sessionsBoard.any { it.paneId == current.paneId },
                missingSelectionStreak,
            )
            missingSelectionStreak = result.missingStreak
            if (result.shouldDeselect) {
                // On deselect the pane's snapshot store and its TerminalFontStabilityStore entry
                // are evicted, so reopening the same id later starts from nothing.
                selectedPane = null
                persistSelectedPaneId(null)
                missingSelectionStreak = 0
                evictSnapshotStore(current.paneId)
                TerminalFontStabilityStore.evict(current.paneId)
            }
        }
    }

    // Both flags are keyed on deepLinkPaneId, so a new deep link starts out unhandled and
    // unresolved.
    var deepLinkHandled by remember(deepLinkPaneId) { mutableStateOf(false) }
    var deepLinkUnresolved by remember(deepLinkPaneId) { mutableStateOf(false) }

    // Reruns whenever the pane list or the board changes, so a link that arrives before its pane
    // is known is tried again on each update until the pane appears.
    LaunchedEffect(deepLinkPaneId, state.panes, sessionsBoard) {
        val target = deepLinkPaneId ?: return@LaunchedEffect
        if (deepLinkHandled) return@LaunchedEffect
        val known = state.panes.any { it.paneId == target } || sessionsBoard.any { it.paneId == target }
        if (!known) return@LaunchedEffect
        // Passing false keeps a deep-link open from calling actions.focusPane. deepLinkHandled
        // then stops this effect from routing again, so onDeepLinkConsumed is called once per
        // link.
        routeToPane(target, sessionsBoard, false)
        deepLinkHandled = true
        deepLinkUnresolved = false
        onDeepLinkConsumed()
    }

    // Flags the deep link as unresolved if no matching pane shows up in time.
    LaunchedEffect(deepLinkPaneId) {
        // The timer restarts for each new link id, and after 4000 ms without a successful route
        // the unresolved banner shows. A later successful route still works and clears the flag in
        // the routing effect.
        if (deepLinkPaneId == null) return@LaunchedEffect
        deepLinkUnresolved = false
        delay(4000L)
        if (!deepLinkHandled) {
            deepLinkUnresolved = true
        }
    }

    // Panes grouped with the selected one, for the mini grid and the switch menu. The list is
    // empty when nothing is selected or when the selection is a synthetic pane absent from
    // PaneStore. The custom order and the MRU snapshot are read only when this recomputes, which
    // happens when the pane list or the selection changes.
    val connectedGroupPanes = remember(state.panes, selectedPane) {
        val current = selectedPane ?: return@remember emptyList()
        val fresh = state.panes.firstOrNull { it.paneId == current.paneId } ?: return@remember emptyList()
        panesInEffectiveGroup(
            flattenedOrderedPanes(
                state.panes,
                selectedPane?.paneId,
                orderStore::apply,
                orderStore.hasCustomOrder,
                mruStore.snapshot(),
            ),
            state.panes,
            fresh.paneId,
        )
    }

    // Entries are read from the store again each time the statuses map changes; the store call
    // itself is not observed.
    val awaitingStatuses by awaitingStore.statuses.collectAsState()
    val awaitingEntries: List<AwaitingPaneEntry> = remember(awaitingStatuses) { awaitingStore.getAwaitingEntries() }

    // Label for a pane id: the custom name first, then cleanLabel(40) of the pane, and the raw id
    // when PaneStore has no such pane.
    val paneLabel: (String) -> String = { id ->
        state.panes.firstOrNull { it.paneId == id }
            ?.let { nameStore.customName(id) ?: it.cleanLabel(40) }
            ?: id
    }

    val haptics = LocalHapticFeedback.current
    // The haptic fires only when the awaiting count grows: 0 to 2 buzzes, 2 to 1 stays silent, and
    // 1 to 2 buzzes again. prevAwaiting starts at 0, so entries already present at first
    // composition also buzz once.
    var prevAwaiting by remember { mutableIntStateOf(0) }
    LaunchedEffect(awaitingStatuses) {
        val count = awaitingEntries.size
        if (count > prevAwaiting) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        prevAwaiting = count
    }

    // Local copy so smart casts hold inside the lambdas below, since a delegated var like
    // selectedPane cannot be smart cast.
    val pane = selectedPane
    Column(modifier.fillMaxSize()) {
        // The awaiting banner lists entries only while the picker is showing. Tapping an entry
        // opens it only if PaneStore still has that pane, and onPaneOpened is called first.
        AwaitingPanesBanner(
            if (pane == null) awaitingEntries else emptyList(),
            paneLabel,
            pane?.paneId,
            { paneId ->
                state.panes.firstOrNull { it.paneId == paneId }?.let {
                    onPaneOpened()
                    selectPane(it)
                }
            },
        )
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (pane == null) {
                Column(Modifier.fillMaxSize()) {
                    if (deepLinkUnresolved && deepLinkPaneId != null) {
                        DeepLinkUnresolvedBanner(deepLinkPaneId) { deepLinkUnresolved = false }
                    }
                    // Picking a pane from the list calls onPaneOpened and then selects the pane
                    // with the default focus behaviour.
                    PanePickerScreen(
                        paneStore,
                        statusStore,
                        hiddenStore,
                        nameStore,
                        mruStore,
                        orderStore,
                        daemonStore,
                        actions,
                        null,
                        { picked ->
                            onPaneOpened()
                            selectPane(picked)
                        },
                        crewActions,
                        sessionsStore,
                        projectOrderStore,
                        selectedProject,
                        onCreatePane,
                        latencyStore,
                        Modifier.weight(1f),
                    )
                }
            } else {
                // While a pane is open, system back is intercepted and runs the same exit as the
                // floating picker disc.
                BackHandler { exitTerminal() }
                // Read on each recomposition and passed to the surface and the conversation store.
                // The stores also get a lambda so they can look the id up again later.
                val daemonId = paneStore.daemonIdForPane(pane.paneId)
                // One snapshot store per pane id; the lambda reads the daemon id again each time
                // the store calls it.
                val snapshotStore = remember(pane.paneId) {
                    snapshotStoreFor(pane.paneId) { paneStore.daemonIdForPane(pane.paneId) }
                }
                // Keyed on the store instance, so changing the pane closes the previous pane's
                // store when this effect is replaced.
                DisposableEffect(snapshotStore) {
                    // The snapshot store is started only for the snapshot view (no real terminal or
                    // no relay client), but it is stopped on dispose either way.
                    if (!useRealTerminal || relayClient == null) {
                        snapshotStore.open(scope)
                    }
                    onDispose { snapshotStore.close() }
                }
                // Built with the daemon id known now and with a lambda for later lookups.
                val conversationStore = remember(pane.paneId) {
                    conversationStoreFor(pane.paneId, daemonId) { paneStore.daemonIdForPane(pane.paneId) }
                }
                // Starting the conversation marks the pane opened again, in addition to
                // selectPane. stop runs when the pane changes or the tab leaves composition.
                DisposableEffect(conversationStore) {
                    conversationStore.start(scope)
                    sessionsStore?.markOpened(pane.paneId)
                    onDispose { conversationStore.stop() }
                }
                val entries by conversationStore.entriesFlow.collectAsState()
                val ui by conversationStore.ui.collectAsState()
                val pendingAsk by conversationStore.pendingAskUserQuestion.collectAsState()
                val askSubmitError by conversationStore.askSubmitError.collectAsState()
                // Offline counts only while no reconnect is in progress. During a reconnect the
                // composer stays enabled, and the offline banner, the blocker and the
                // failed-messages banner follow the reconnecting state instead.
                val daemonOffline = ui.isDaemonOffline && !ui.isDaemonReconnecting

                // Per-pane bridge that carries bytes from the raw keyboard view into the live
                // surface. The keyboard toggle and the cursor-key mode also reset when the pane
                // changes.
                val inputBridge = remember(pane.paneId) { RawTerminalInputBridge() }
                var rawKeyboardVisible by remember(pane.paneId) { mutableStateOf(false) }
                var rawCursorKeys by remember(pane.paneId) { mutableStateOf(false) }

                // Without an inbox store a new empty flow is remembered, so the file list is
                // simply empty.
                val incomingFilesFlow = remember(fileInboxStore) {
                    fileInboxStore?.files ?: MutableStateFlow(emptyList<FileIncomingEvent>())
                }
                val incomingFiles by incomingFilesFlow.collectAsState()
                // The three newest files by upload time, taken from the whole inbox; the list is
                // not filtered by pane.
                val recentFiles = incomingFiles.sortedByDescending { it.uploadedAtMs }.take(3)

                // Runs once per pane id. A shared image seeds the pane's pending images only when
                // that pane has none, so existing pending images are kept, and the flow is then
                // observed.
                val pendingImagesFlow = remember(pane.paneId) {
                    if (sharedImage != null && draftStore.pendingImages(pane.paneId).value.isEmpty()) {
                        draftStore.setPendingImages(pane.paneId, listOf(sharedImage))
                    }
                    draftStore.pendingImages(pane.paneId)
                }
                val pendingImages by pendingImagesFlow.collectAsState()
                val pendingFileFlow = remember(pane.paneId) { draftStore.pendingFile(pane.paneId) }
                val pendingFile by pendingFileFlow.collectAsState()

                // These flags are keyed on the pane id, so switching panes closes any open
                // history, text input or failed-messages sheet and brings back the inline approval
                // panel.
                var showHistory by remember(pane.paneId) { mutableStateOf(false) }
                var showApprovalPill by remember(pane.paneId) { mutableStateOf(false) }
                var showTextInput by remember(pane.paneId) { mutableStateOf(false) }
                var showFailedSheet by remember(pane.paneId) { mutableStateOf(false) }

                val lastReplyError by awaitingStore.lastReplyError.collectAsState()
                val snapshotState by snapshotStore.state.collectAsState()
                // Live connection state, reset to Connecting for each pane. RealTerminalSurface
                // updates it, and it drives the border overlay and the upgrade overlay.
                var realTermState by remember(pane.paneId) {
                    mutableStateOf<RealTermState>(RealTermState.Connecting)
                }

                // Non-null only when this pane's status is Awaiting and the store treats it as an
                // owner action. It controls both the inline approval panel and the approval disc.
                val ownerAwaiting = (awaitingStatuses[pane.paneId] as? PaneStatus.Awaiting)
                    ?.takeIf { PaneAwaitingStore.isOwnerActionAwaiting(it) }

                // Title passed only to TerminalView: the custom name or cleanLabel(60), a middle
                // dot, then the text from paneIdWithCoord.
                val title = (nameStore.customName(pane.paneId) ?: pane.cleanLabel(60)) +
                    " \u00b7 " + paneIdWithCoord(pane)
                // Counts user messages whose failure state is SendFailed; it drives the
                // failed-messages banner and the count in the history dialog.
                val failedCount = entries.count {
                    (it as? ConversationEntry.User)?.entry?.failureState is UserEntryFailureState.SendFailed
                }

                // The outer box measures the full area and the inner ime-padded box measures what
                // is left above the keyboard. For example, an outer height of 2000 px and an inner
                // height of 1200 px give a lift of 800 px; with no keyboard both match and the
                // lift is 0.
                var containerSize by remember { mutableStateOf(IntSize.Zero) }
                var imeBoxSize by remember { mutableStateOf(IntSize.Zero) }
                // Height taken away by the IME: outer box minus the ime-padded box.
                val keyboardLift = (containerSize.height - imeBoxSize.height).coerceAtLeast(0).toFloat()

                // Layering: the ime-padded column holds the terminal and the composer, while the
                // overlays, floating discs and sheets are later siblings drawn on top of the full
                // area.
                Box(Modifier.fillMaxSize().onSizeChanged { containerSize = it }) {
                    Box(Modifier.fillMaxSize().imePadding().onSizeChanged { imeBoxSize = it }) {
                        Column(Modifier.fillMaxSize()) {
                            // The banner treats the daemon as offline if either the conversation
                            // UI state or the daemon store says so.
                            ReconnectingBanner(
                                shouldShowReconnectingBanner(
                                    ui.isDaemonReconnecting,
                                    ui.isDaemonOffline || activeDaemonOffline,
                                    activeDaemonConfirmedOnline,
                                ),
                            )
                            // Shown only when offline with history. With no entries the full
                            // blocker overlay is shown instead, so the two never appear together.
                            OfflineModeBanner(
                                daemonOffline && entries.isNotEmpty(),
                                ui.offlineSinceMs,
                                reason = ui.offlineReason,
                                onRetry = { conversationStore.retryFetch() },
                            )
                            Box(Modifier.weight(1f).fillMaxWidth().testTagId("terminal-slot")) {
                                if (wallpaperUri != null) {
                                    // The wallpaper is drawn under the terminal. The third
                                    // argument is 1 - wallpaperDim, so a dim of 0.7 passes 0.3.
                                    TerminalWallpaperLayer(
                                        wallpaperUri,
                                        Modifier.fillMaxSize(),
                                        1f - wallpaperDim,
                                        blurRadius = wallpaperBlur.dp,
                                    )
                                }
                                // The live surface needs both the flag and a relay client.
                                // Otherwise the snapshot view below is used, and the snapshot
                                // store was opened for it above.
                                if (useRealTerminal && relayClient != null) {
                                    var surfaceFocused by remember(pane.paneId) { mutableStateOf(false) }
                                    // key on the pane id gives each pane a fresh surface, so no
                                    // internal state of the surface carries over to another pane.
                                    key(pane.paneId) {
                                        RealTerminalSurface(
                                            relayClient,
                                            pane.paneId,
                                            daemonId,
                                            terminalFontSize,
                                            blockCursor,
                                            scrollbackLines,
                                            terminalLineSpacing,
                                            true,
                                            wallpaperUri != null,
                                            { realTermState = it },
                                            { surfaceFocused = it },
                                            { rawCursorKeys = it },
                                            inputBridge,
                                            modifier = Modifier.fillMaxSize().terminalEdgeInset(edgeInset),
                                        )
                                    }
                                    // Empty box laid over the surface that draws the live border
                                    // from the connection state and the focus flag.
                                    Box(
                                        Modifier.matchParentSize()
                                            .terminalEdgeInset(edgeInset)
                                            .liveBorderOverlay(realTerminalBorderState(realTermState, surfaceFocused)),
                                    )
                                    // Checked separately from ownerAwaiting: any Awaiting status
                                    // with the CREW_SIGNAL style shows the chip, and tapping the
                                    // chip opens the text input sheet.
                                    val isCrewSignal = (awaitingStatuses[pane.paneId] as? PaneStatus.Awaiting)
                                        ?.takeIf { it.selectionStyle == SelectionStyle.CREW_SIGNAL } != null
                                    RealTerminalCrewChrome(
                                        isCrewSignal,
                                        { showTextInput = true },
                                        Modifier.align(Alignment.TopStart)
                                            .terminalEdgeInset(edgeInset)
                                            .padding(start = TermioSpacing.md, top = TermioSpacing.sm),
                                    )
                                } else {
                                    // A transparent background lets the wallpaper show through;
                                    // null leaves TerminalView's own background.
                                    val backgroundColor: Color? = if (wallpaperUri != null) Color.Transparent else null
                                    TerminalView(
                                        snapshotStore,
                                        title,
                                        Modifier.fillMaxSize()
                                            .terminalEdgeInset(edgeInset)
                                            .pointerInput(pane.paneId) {
                                                // A long enough horizontal swipe leaves the terminal.
                                                val threshold = 72.dp.toPx()
                                                // The total is signed, so movements back and forth
                                                // cancel out and only the net distance counts, in
                                                // either direction. For example, 50 px right and
                                                // then 30 px left nets 20 px, which stays in the
                                                // terminal.
                                                var dragTotal = 0f
                                                detectHorizontalDragGestures(
                                                    onDragStart = { dragTotal = 0f },
                                                    onDragEnd = {
                                                        if (abs(dragTotal) > threshold) {
                                                            exitTerminal()
                                                        }
                                                    },
                                                ) { _, dragAmount -> dragTotal += dragAmount }
                                            },
                                        terminalFontSize,
                                        terminalShowCursor,
                                        terminalWrapLines,
                                        terminalAutoScroll,
                                        backgroundColor = backgroundColor,
                                    )
                                }
                                // The click handler reads this, so it always calls the latest
                                // onOpenSettings even if the parameter changes between
                                // recompositions.
                                val currentOnOpenSettings by rememberUpdatedState(onOpenSettings)
                                // In landscape with the keyboard lifted, the control column is not
                                // drawn at all.
                                val landscapeWithKeyboard =
                                    LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                                        keyboardLift > 0f
                                if (!landscapeWithKeyboard) {
                                    TerminalControlColumn(
                                        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
                                        buildList {
                                            // KEYBOARD is added only when useRealTerminal is set
                                            // and SETTINGS only when the toolbar toggle helper
                                            // allows it, so the list can be empty.
                                            if (useRealTerminal) {
                                                add(TerminalControlId.KEYBOARD)
                                            }
                                            if (shouldShowControlKeyToolbarToggle(showControlKeyToolbar)) {
                                                add(TerminalControlId.SETTINGS)
                                            }
                                        },
                                        Modifier.fillMaxSize().terminalEdgeInset(edgeInset),
                                    ) { controlId ->
                                        TerminalControlButton(
                                            controlId,
                                            selected = if (controlId == TerminalControlId.KEYBOARD) rawKeyboardVisible else !showKeyboardAccessory,
                                            onClick = {
                                                when (controlId) {
                                                    // KEYBOARD toggles the raw keyboard, which replaces
                                                    // the composer below. SETTINGS shows as selected
                                                    // while the keyboard accessory is off, and it opens
                                                    // settings.
                                                    TerminalControlId.KEYBOARD -> rawKeyboardVisible = !rawKeyboardVisible
                                                    TerminalControlId.SETTINGS -> currentOnOpenSettings()
                                                    else -> Unit
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                            // Minimized to the approval disc, the inline panel gives way until the disc is tapped.
                            if (ownerAwaiting != null && !showApprovalPill) {
                                // The panel's text callback opens the text input sheet, and its
                                // last callback minimizes it into the floating approval disc.
                                ApprovalInline(awaitingStore, pane.paneId, ownerAwaiting, { showTextInput = true }, { showApprovalPill = true })
                            }
                            if (fileInboxStore != null && recentFiles.isNotEmpty()) {
                                for (event in recentFiles) {
                                    FileIncomingCard(
                                        event,
                                        fileInboxStore,
                                        Modifier.padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xs),
                                    )
                                }
                            }
                            // Hidden while offline even when failures exist; tapping the banner
                            // opens the failed-messages sheet.
                            if (failedCount > 0 && !daemonOffline) {
                                FailedMessagesBanner(failedCount, { showFailedSheet = true })
                            }
                            // The raw keyboard and the composer take turns. The keyboard writes
                            // bytes straight into the surface through the bridge, its close action
                            // brings the composer back, and it gets the cursor-key mode reported
                            // by the surface.
                            if (useRealTerminal && rawKeyboardVisible) {
                                RawTerminalKeyboardView(
                                    { bytes -> inputBridge.send(bytes) },
                                    { rawKeyboardVisible = false },
                                    Modifier.fillMaxWidth(),
                                    rawCursorKeys,
                                )
                            } else {
                                // These strings are resolved here during composition because the
                                // callbacks that report them run outside it, where stringResource,
                                // a composable, cannot be called.
                                val fileReadFailed = stringResource(R.string.file_picker_read_failed)
                                val fileNotReady = stringResource(R.string.file_send_not_ready)
                                // The composer is enabled only while not offline. Pending images
                                // and the file attachment are kept per pane in the draft store and
                                // passed through the callbacks below.
                                PaneComposerBar(
                                    pane.paneId,
                                    pane.agentKind,
                                    draftStore,
                                    ui.pendingSend,
                                    !daemonOffline,
                                    pendingImages,
                                    { images -> draftStore.setPendingImages(pane.paneId, images) },
                                    { added -> draftStore.appendPendingImages(pane.paneId, added) },
                                    pendingFile,
                                    { file -> draftStore.setPendingFile(pane.paneId, file) },
                                    { conversationStore.reportFileSelectionFailure(fileReadFailed) },
                                    { conversationStore.reportFileSelectionFailure(fileNotReady) },
                                    { text, images ->
                                        draftStore.clear(pane.paneId)
                                        // The draft is cleared before the send is launched, and
                                        // the pane id is persisted on every text send. The file
                                        // send below launches sendFile without touching the draft.
                                        persistSelectedPaneId(pane.paneId)
                                        scope.launch { conversationStore.send(text, images) }
                                    },
                                    { text, file -> scope.launch { conversationStore.sendFile(file.bytes, file.filename, file.mimeType, text) } },
                                    { scope.launch { conversationStore.stopAgent() } },
                                    { keys -> scope.launch { conversationStore.sendKey(keys) } },
                                    showControlKeyToolbar && showKeyboardAccessory,
                                )
                            }
                        }
                        // Snackbars for send errors, file delivery notices and reply errors. They
                        // are pinned to the bottom of the ime-padded area, so they sit above the
                        // keyboard.
                        TerminalNotices(
                            ui,
                            lastReplyError,
                            Modifier.align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xl),
                        )
                    }
                    // Full blocker, used only when offline with no conversation to show.
                    OfflineBlockerOverlay(
                        daemonOffline && entries.isEmpty(),
                        ui.offlineSinceMs,
                        detail = ui.offlineReason,
                        onRetry = { conversationStore.retryFetch() },
                    )
                    // Pane-cap overlay from the snapshot store. Without a specific error it falls
                    // back to a PaywallRequired built with "pane_cap_exceeded".
                    if (snapshotState.paneCapReached) {
                        TerminalPaywallOverlay(
                            stringResource(R.string.pane_limit_title),
                            stringResource(R.string.pane_limit_body),
                            snapshotState.paywallError ?: RelayError.PaywallRequired("pane_cap_exceeded"),
                        )
                    }
                    (realTermState as? RealTermState.PaywallRequired)?.let { required ->
                        TerminalPaywallOverlay(
                            stringResource(R.string.upgrade_required),
                            required.body.detailMessage ?: "Upgrade to Pro to continue.",
                            required.body,
                        )
                    }
                    // A fresh list whenever the container size or the keyboard lift changes. Each
                    // disc's placement effect reruns on the same change, adds its own spot, and
                    // steps around the spots already in the list.
                    val floatingIconRects = remember(containerSize, keyboardLift) { mutableStateListOf<Offset>() }
                    if (showFloatingIcons) {
                        // Pane picker disc: a tap exits the terminal, and a long press opens the
                        // switch menu of grouped panes.
                        DraggableFloatingIcon(
                            "terminal.panePickerFloatingPosition.v2",
                            containerSize,
                            keyboardLift,
                            Alignment.TopEnd,
                            DpOffset(12.dp, 80.dp),
                            floatingIconRects,
                            { exitTerminal() },
                            { showPaneSwitchMenu = true },
                        ) {
                            Box(
                                Modifier.size(44.dp).testTagId("pane-picker-trigger"),
                                contentAlignment = Alignment.Center,
                            ) {
                                FloatingPaneMiniGrid(connectedGroupPanes, pane.paneId)
                                // Menu items use cleanLabel(40), not custom names. Choosing one
                                // closes the menu and selects that pane with the default focus.
                                TermioMenu(showPaneSwitchMenu, { showPaneSwitchMenu = false }) {
                                    connectedGroupPanes.forEach { groupPane ->
                                        TermioMenuItem(
                                            groupPane.cleanLabel(40),
                                            selected = groupPane.paneId == selectedPane?.paneId,
                                            onClick = {
                                                showPaneSwitchMenu = false
                                                selectPane(groupPane)
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // The history disc rests at the top end 184 dp down, below the picker disc
                        // at 80 dp. The 104 dp gap is more than the 44 dp disc, so the collision
                        // step leaves both where they are by default.
                        DraggableFloatingIcon(
                            "terminal.historyFloatingPosition.v2",
                            containerSize,
                            keyboardLift,
                            Alignment.TopEnd,
                            DpOffset(12.dp, 184.dp),
                            floatingIconRects,
                            { showHistory = true },
                            null,
                        ) {
                            FloatingHistoryDisc()
                        }
                    }
                    // Shown only while the panel is minimized; tapping it clears showApprovalPill
                    // and the inline panel returns. The badge counts awaiting entries across all
                    // panes, not just this one.
                    if (ownerAwaiting != null && showApprovalPill) {
                        DraggableFloatingIcon(
                            "terminal.approvalPillFloatingPosition.v2",
                            containerSize,
                            keyboardLift,
                            Alignment.BottomEnd,
                            DpOffset(16.dp, 80.dp),
                            floatingIconRects,
                            { showApprovalPill = false },
                            null,
                        ) {
                            FloatingApprovalDisc(awaitingEntries.size)
                        }
                    }
                    // The sheet shows only when it was requested and the helper accepts the
                    // current list of failed entries.
                    val failedEntries = failedUserEntries(entries)
                    if (shouldPresentFailedMessagesSheet(showFailedSheet, failedEntries)) {
                        FailedMessagesSheet(
                            failedEntries,
                            ui.sendFailureCount,
                            { id -> scope.launch { conversationStore.retry(id) } },
                            { conversationStore.retryAll() },
                            { id -> scope.launch { conversationStore.discardFailedMessage(id) } },
                            { scope.launch { conversationStore.discardAllFailedMessages() } },
                            { showFailedSheet = false },
                        )
                    }
                    // The dialog uses the same custom name or cleanLabel(60) and the same id with
                    // coordinates as the terminal title.
                    if (showHistory) {
                        PaneHistoryDialog(
                            nameStore.customName(pane.paneId) ?: pane.cleanLabel(60),
                            paneIdWithCoord(pane),
                            entries,
                            ui.isDaemonOffline,
                            failedCount,
                            { id -> scope.launch { conversationStore.retry(id) } },
                            { conversationStore.retryAll() },
                            { conversationStore.retryFetch() },
                            { showHistory = false },
                        )
                    }
                    // Replies go through the awaiting store rather than the conversation store,
                    // and the pane id is persisted before the reply is launched.
                    if (showTextInput) {
                        TextInputSheet(
                            paneLabel(pane.paneId),
                            { text ->
                                persistSelectedPaneId(pane.paneId)
                                scope.launch { awaitingStore.sendReply(pane.paneId, text) }
                            },
                            { showTextInput = false },
                        )
                    }
                    // A pending question is presented only if the card prefs allow it for this
                    // tool use id; alwaysShowAskUserQuestion is passed to that check.
                    val question = pendingAsk?.takeIf {
                        AskUserQuestionCardPrefs.shouldPresent(it.toolUseId, alwaysShowAskUserQuestion)
                    }
                    if (question != null) {
                        AskUserQuestionSheet(
                            question,
                            paneLabel(pane.paneId),
                            { toolUseId, optionIndex, answers ->
                                scope.launch {
                                    conversationStore.answerAskUserQuestion(toolUseId, optionIndex, answers)
                                }
                            },
                            { conversationStore.userDismissedAskUserQuestion() },
                            askSubmitError,
                        )
                    }
                }
            }
        }
    }
}

// Pane selection, routing and store actions used by the terminal tab.

// Clears the selected pane and the route, then leaves the terminal.
private fun exitTerminal(
    onRouteChange: (String?) -> Unit,
    onExit: () -> Unit,
    selectedPane: MutableState<PaneEntry?>,
) {
    // Same order as the composable's own exit: the state first, then the route, then the callback.
    selectedPane.value = null
    onRouteChange(null)
    onExit()
}

// Reports whether a pane is open while the effect is active.
private fun DisposableEffectScope.reportTerminalOpen(
    onTerminalOpenChange: (Boolean) -> Unit,
    selectedPane: MutableState<PaneEntry?>,
): DisposableEffectResult {
    // Returning onDispose makes the reported value go back to false when the effect leaves or its
    // key changes.
    onTerminalOpenChange(selectedPane.value != null)
    return onDispose { onTerminalOpenChange(false) }
}

/**
 * Selects through a MutableState. With userInitiated set, a latency sample is started for the pane
 * and it is marked as the last opened pane. With updateRoute false, the route callback is not
 * called.
 */
private fun selectPane(
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    selectedPane: MutableState<PaneEntry?>,
    paneActions: PaneActions,
    pane: PaneEntry,
    updateRoute: Boolean = true,
    userInitiated: Boolean = false,
) {
    // Taken before selectedPane changes, so the sample starts before the switch.
    if (userInitiated) {
        TerminalOpenLatencySample.select(pane.paneId)
    }
    selectedPane.value = pane
    if (updateRoute) {
        onRouteChange(pane.paneId)
    }
    if (userInitiated) {
        sessionsStore?.markLastOpenedPane(pane.paneId)
    }
    if (focusOnSelect) {
        scope.launch { paneActions.focusPane(pane.paneId) }
    }
}

// Selects a known pane by id, falling back to a synthetic pane built from the session rows.
private fun routeToPane(
    paneStoreState: State<PaneStore.State>,
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    selectedPane: MutableState<PaneEntry?>,
    paneActions: PaneActions,
    paneId: String,
    sessionRows: List<SessionRow>,
    updateRoute: Boolean = true,
) {
    // Not user initiated, so no latency sample is taken. When neither a live pane nor a non-null
    // synthetic entry is found, nothing is selected and the current selection stays.
    val pane = paneStoreState.value.panes.firstOrNull { it.paneId == paneId }
    if (pane != null) {
        selectPane(onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions, pane, updateRoute)
        return
    }
    val row = sessionRows.firstOrNull { it.paneId == paneId }
    if (row != null) {
        val synthetic = row.asSyntheticPaneEntry()
        if (synthetic != null) {
            selectPane(onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions, synthetic, updateRoute)
        }
    }
}

// Moves the selection by delta, wrapping around the pane list.
internal fun switchPane(
    panes: List<PaneEntry>,
    selectedPane: MutableState<PaneEntry?>,
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    paneActions: PaneActions,
    delta: Int,
) {
    // With an empty list nothing changes.
    if (panes.isEmpty()) return
    val current = selectedPane.value
    val currentIndex = if (current != null) panes.indexOfFirst { it.paneId == current.paneId } else -1
    // With no current pane, delta -1 starts from size so it lands on the last pane, and delta +1
    // starts from -1 so it lands on the first.
    val baseIndex = when {
        currentIndex >= 0 -> currentIndex
        delta < 0 -> panes.size
        else -> -1
    }
    val size = panes.size
    // The double modulo keeps the index in range for negative values, since Kotlin's % keeps the
    // sign. With 5 panes, index 0 and delta -1 give (-1 % 5 + 5) % 5 = 4, and index 4 with delta
    // +1 gives 0.
    selectPane(
        onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions,
        panes[((baseIndex + delta) % size + size) % size],
        userInitiated = true,
    )
}

/**
 * Looks only at live panes. onDone runs only when the id is found, so an unknown id changes
 * nothing and leaves onDone uncalled.
 */
private fun selectPaneById(
    paneStoreState: State<PaneStore.State>,
    onDone: () -> Unit,
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    selectedPane: MutableState<PaneEntry?>,
    paneActions: PaneActions,
    paneId: String,
) {
    val pane = paneStoreState.value.panes.firstOrNull { it.paneId == paneId }
    if (pane != null) {
        selectPane(onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions, pane)
        onDone()
    }
}

/**
 * Counts as user initiated, unlike routeToPane, so a latency sample and the last-opened mark are
 * recorded before onDone.
 */
private fun openPaneFromList(
    onDone: () -> Unit,
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    selectedPane: MutableState<PaneEntry?>,
    paneActions: PaneActions,
    pane: PaneEntry,
) {
    selectPane(onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions, pane, userInitiated = true)
    onDone()
}

private fun daemonIdOf(paneStore: PaneStore, pane: PaneEntry): Int? = paneStore.daemonIdForPane(pane.paneId)

/**
 * Opens the snapshot store as active unless inactive is set, and closes it on dispose.
 */
private fun DisposableEffectScope.openSnapshotStore(
    snapshotStore: SnapshotStore,
    scope: CoroutineScope,
    inactive: Boolean,
): DisposableEffectResult {
    snapshotStore.open(scope, !inactive)
    return onDispose { snapshotStore.close() }
}

/**
 * Seeds the conversation with the pane's current status from PaneStatusStore when it starts.
 */
private fun DisposableEffectScope.startConversation(
    conversationStore: ConversationStore,
    scope: CoroutineScope,
    paneStatusStore: PaneStatusStore,
    pane: PaneEntry,
): DisposableEffectResult {
    conversationStore.start(scope, paneStatusStore.status(pane.paneId))
    return onDispose { conversationStore.stop() }
}

private fun setPendingImages(messageDraftStore: MessageDraftStore, pane: PaneEntry, images: List<ByteArray>) {
    messageDraftStore.setPendingImages(pane.paneId, images)
}

private fun appendPendingImages(messageDraftStore: MessageDraftStore, pane: PaneEntry, images: List<ByteArray>) {
    messageDraftStore.appendPendingImages(pane.paneId, images)
}

private fun setPendingFile(messageDraftStore: MessageDraftStore, pane: PaneEntry, attachment: PendingFileAttachment?) {
    messageDraftStore.setPendingFile(pane.paneId, attachment)
}

// Records and clears the draft before sending the message in the background.
private fun sendMessage(
    messageDraftStore: MessageDraftStore,
    pane: PaneEntry,
    onPaneInteraction: (String) -> Unit,
    scope: CoroutineScope,
    conversationStore: ConversationStore,
    text: String,
    images: List<ByteArray>,
) {
    // Recording the sent input before clearing the draft keeps it available to the composer's
    // last-input recall once the field is empty.
    messageDraftStore.recordSent(text, images, pane.paneId)
    messageDraftStore.clear(pane.paneId)
    onPaneInteraction(pane.paneId)
    scope.launch { conversationStore.send(text, images) }
}

private fun sendFile(
    scope: CoroutineScope,
    conversationStore: ConversationStore,
    text: String,
    file: PendingFileAttachment,
) {
    scope.launch { conversationStore.sendFile(file.bytes, file.filename, file.mimeType, text) }
}

private fun interruptConversation(scope: CoroutineScope, conversationStore: ConversationStore) {
    scope.launch { conversationStore.stopAgent() }
}

private fun sendKeys(scope: CoroutineScope, conversationStore: ConversationStore, keys: List<String>) {
    scope.launch { conversationStore.sendKey(keys) }
}

private fun retryMessage(scope: CoroutineScope, conversationStore: ConversationStore, id: String) {
    scope.launch { conversationStore.retry(id) }
}

private fun deleteMessage(scope: CoroutineScope, conversationStore: ConversationStore, id: String) {
    scope.launch { conversationStore.discardFailedMessage(id) }
}

// Sends the reply to a pane waiting for input and hides its prompt right away.
private fun replyToAwaitingPane(
    onPaneInteraction: (String) -> Unit,
    pane: PaneEntry,
    scope: CoroutineScope,
    paneAwaitingStore: PaneAwaitingStore,
    text: String,
) {
    // The prompt is dismissed locally right after the reply is launched, without waiting for
    // sendReply to finish.
    onPaneInteraction(pane.paneId)
    scope.launch { paneAwaitingStore.sendReply(pane.paneId, text) }
    paneAwaitingStore.dismissLocally(pane.paneId)
}

/**
 * A floating disc over the terminal that can be dragged, tapped or long-pressed. Its resting spot
 * comes from a saved fraction or the default alignment, is raised by the keyboard inset, and steps
 * down out of spots that other discs have claimed in occupiedOffsetsPx. Nothing is drawn until the
 * container has a non-zero size.
 */
@Composable
private fun DraggableFloatingIcon(
    storageKey: String,
    containerSizePx: androidx.compose.ui.unit.IntSize,
    imeInsetPx: Float,
    defaultAlignment: Alignment,
    defaultPadding: DpOffset,
    occupiedOffsetsPx: SnapshotStateList<Offset>,
    onTap: () -> Unit,
    onLongPress: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // One private preferences file holds every disc's position, each under its own storageKey as
    // "x,y" fractions.
    val prefs: SharedPreferences = remember {
        context.getSharedPreferences("termio_floating_positions", 0)
    }
    // The 44 dp touch box; clamping, saved fractions and collision checks all use this size.
    val iconSizePx = with(density) { 44.dp.toPx() }
    // offsetPx is the live position and changes during drags. claimedOffsetPx is the value this
    // disc added to the shared list, kept so that exact value can be removed later.
    var offsetPx by remember { mutableStateOf<Offset?>(null) }
    var claimedOffsetPx by remember { mutableStateOf<Offset?>(null) }

    // The claimed spot is released when this icon leaves composition or the list is replaced.
    DisposableEffect(occupiedOffsetsPx) {
        // When the list is replaced, this runs against the old list, and the placement effect
        // makes a new claim in the new list.
        onDispose { claimedOffsetPx?.let { occupiedOffsetsPx.remove(it) } }
    }

    // Reruns when the size, the keyboard inset or the key changes. Until the container is measured
    // nothing is set, so the disc stays hidden.
    LaunchedEffect(containerSizePx, imeInsetPx, storageKey) {
        if (containerSizePx.width > 0 && containerSizePx.height > 0) {
            // The saved value must parse to exactly two floats, such as "0.5,0.25". Anything else
            // counts as no saved position, and the default alignment is used.
            val saved = prefs.getString(storageKey, null)
                ?.split(",")
                ?.mapNotNull { it.toFloatOrNull() }
                ?.takeIf { it.size == 2 }
                ?.let { Offset(it[0], it[1]) }
            // The default padding is given in dp and converted with the current density; 12 dp is
            // 36 px at density 3.
            val defaultX = with(density) { defaultPadding.x.toPx() }
            val defaultY = with(density) { defaultPadding.y.toPx() }

            // 计算默认位置
            val baseOffset = floatingDiscRestingOffset(
                savedFraction = saved,
                stableSizePx = containerSizePx,
                iconSizePx = iconSizePx,
                defaultAlignment = defaultAlignment,
                defaultPaddingXPx = defaultX,
                defaultPaddingYPx = defaultY,
                imeInsetPx = imeInsetPx,
            )

            // 检查碰撞并避让（使用与平常一样的间距）
            val finalOffset = avoidDiscCollision(
                baseOffset,
                occupiedOffsetsPx.toList(),
                iconSizePx,
            )

            // 将当前位置添加到已占用列表，供后续图标避让
            occupiedOffsetsPx.add(finalOffset)
            // Both start at the same spot. Drags then move offsetPx while the claim stays at the
            // resting spot.
            claimedOffsetPx = finalOffset
            offsetPx = finalOffset
        }
    }

    // Returns before drawing while no offset has been resolved, so the Box below is not composed
    // at all.
    val resolvedOffset = offsetPx ?: return
    // 减去键盘占用高度后的可见容器尺寸
    val visibleMaxContainerSizePx = androidx.compose.ui.unit.IntSize(
        width = containerSizePx.width,
        height = (containerSizePx.height - imeInsetPx.roundToInt()).coerceAtLeast(0),
    )

    // The pointerInput keys restart the gesture loop when the key, the container size or the
    // keyboard lift changes, so the clamp bounds captured inside stay current.
    Box(
        modifier = Modifier
            .offset { IntOffset(resolvedOffset.x.roundToInt(), resolvedOffset.y.roundToInt()) }
            .pointerInput(storageKey, containerSizePx, imeInsetPx) {
                // Movement under 10 dp counts as a tap or a press, not a drag.
                val touchSlop = 10.dp.toPx()
                awaitEachGesture {
                    // requireUnconsumed false lets the disc see a press even when a child has
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Starts from the latest offset, which can differ from resolvedOffset if an
                    // earlier drag already moved the disc.
                    var position = offsetPx ?: resolvedOffset
                    var totalDrag = Offset.Zero
                    var dragging = false
                    var upTimeMillis = down.uptimeMillis
                    while (true) {
                        // Follows only the first pointer. If that pointer is missing from an
                        // event, the gesture ends as though it were released.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        upTimeMillis = change.uptimeMillis
                        // The time is recorded before the pressed check, so the release event's
                        // time is the one kept.
                        if (!change.pressed) break
                        val delta = change.positionChange()
                        totalDrag += delta
                        if (!dragging && totalDrag.getDistance() > touchSlop) {
                            dragging = true
                        }
                        if (dragging) {
                            // Once dragging, each move is clamped to the area above the keyboard.
                            // For example, with a 1080 × 2000 container, an 800 px lift and a 132
                            // px disc, y is capped at 1200 - 132 = 1068.
                            position = (position + delta).clampToContainer(visibleMaxContainerSizePx, iconSizePx)
                            offsetPx = position
                            change.consume()
                        }
                    }
                    if (dragging) {
                        // 保存相对于容器的位置比例
                        val fractionX = position.x / max(containerSizePx.width - iconSizePx, 1f)
                        val fractionY = position.y / max(containerSizePx.height - iconSizePx, 1f)
                        prefs.edit().putString(storageKey, "$fractionX,$fractionY").apply()
                    } else if (upTimeMillis - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis) {
                        // A long press is judged on release, from the time held against the system
                        // timeout. With no long-press handler, such a hold does nothing.
                        onLongPress?.invoke()
                    } else {
                        onTap()
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * Keeps the disc fully inside the container. With a 1080 × 2000 container and a 132 px disc,
 * (1000, -20) becomes (948, 0). A container smaller than the disc pins that axis to 0.
 */
internal fun Offset.clampToContainer(
    containerSizePx: androidx.compose.ui.unit.IntSize,
    iconSizePx: Float,
): Offset = Offset(
        x = x.coerceIn(
            minimumValue = 0f,
            maximumValue = (containerSizePx.width - iconSizePx).coerceAtLeast(0f),
        ),
        y = y.coerceIn(
            minimumValue = 0f,
            maximumValue = (containerSizePx.height - iconSizePx).coerceAtLeast(0f),
        ),
    )

/**
 * Compute where the floating disc should rest given the latest canvas size.
 *
 * When a saved fractional position exists the disc is at `fraction * (size - iconSize)`, with the
 * fraction clamped to `0..1`. Otherwise the disc falls back to its default alignment.
 */
fun floatingDiscRestingOffset(
    savedFraction: Offset?,
    stableSizePx: IntSize,
    iconSizePx: Float,
    defaultAlignment: androidx.compose.ui.Alignment,
    defaultPaddingXPx: Float,
    defaultPaddingYPx: Float,
    imeInsetPx: Float,
): Offset {
    // Example with a saved fraction: (0.5, 0.25) in a 1080 × 2000 container with a 132 px disc
    // gives maxX 948, maxY 1868 and a nominal spot of (474, 467).
    val maxX = (stableSizePx.width - iconSizePx).coerceAtLeast(0f)
    val maxY = (stableSizePx.height - iconSizePx).coerceAtLeast(0f)

    val nominal: Offset =
        if (savedFraction != null) {
            Offset(
                x = (savedFraction.x.coerceIn(0f, 1f) * maxX),
                y = (savedFraction.y.coerceIn(0f, 1f) * maxY),
            )
        } else {
            // Only the three Start alignments count as left, and every other alignment is placed
            // from the right edge. Only TopStart and TopEnd count as top.
            val alignLeft = defaultAlignment == androidx.compose.ui.Alignment.TopStart ||
                defaultAlignment == androidx.compose.ui.Alignment.CenterStart ||
                defaultAlignment == androidx.compose.ui.Alignment.BottomStart
            val alignTop = defaultAlignment == androidx.compose.ui.Alignment.TopStart ||
                defaultAlignment == androidx.compose.ui.Alignment.TopEnd

            // Example for TopEnd with 36 px and 240 px of padding in a 1080 × 2000 container with
            // a 132 px disc: (1080 - 132 - 36, 240) = (912, 240).
            Offset(
                x = if (alignLeft) defaultPaddingXPx else stableSizePx.width - iconSizePx - defaultPaddingXPx,
                y = when {
                    alignTop -> defaultPaddingYPx
                    !alignTop && defaultAlignment != androidx.compose.ui.Alignment.BottomStart &&
                        defaultAlignment != androidx.compose.ui.Alignment.BottomEnd ->
                        // Any other alignment: vertically centered, ignoring the padding.
                        (stableSizePx.height - iconSizePx) / 2f
                    else -> stableSizePx.height - iconSizePx - defaultPaddingYPx
                },
            )
        }

    // Keep the disc above the soft keyboard when IME is up.
    val nudged = Offset(
        x = nominal.x,
        y = (nominal.y - imeInsetPx).coerceAtLeast(0f),
    )
    // Example: a nominal y of 240 with an 800 px keyboard inset would be -560, so it is held at 0.
    // A BottomEnd disc at y 1628 moves to 828, and x never changes.
    return nudged
}

/**
 * Nudge an initial drag offset so the floating disc does not collide with another disc. Simple
 * linear probe: while the candidate lies within `iconSizePx` of an occupied disc on both axes,
 * push the disc straight down by `(iconSizePx + gapPx)` until a free spot appears (or the search
 * runs out).
 */
fun avoidDiscCollision(
    candidate: Offset,
    occupied: List<Offset>,
    iconSizePx: Float,
    gapPx: Float = 8f,
    maxAttempts: Int = 16,
): Offset {
    // Example: candidate (912, 240), one occupied spot at (912, 240), a 132 px disc and gap 8. The
    // first pass collides and y becomes 380; 380 - 240 = 140 is not under 132, so (912, 380) is
    // returned. gapPx is in raw pixels, the result is not clamped to the container, and after
    // maxAttempts the last candidate is returned even if it still collides.
    var resolved = candidate
    repeat(maxAttempts) {
        if (occupied.isEmpty()) return resolved
        val collides = occupied.any { other ->
            discCollides(resolved, other, iconSizePx)
        }
        if (!collides) return resolved
        resolved = resolved.copy(y = resolved.y + iconSizePx + gapPx)
    }
    return resolved
}

/**
 * Uses strict less-than on both axes, so discs exactly one size apart on either axis count as
 * clear.
 */
private fun discCollides(a: Offset, b: Offset, iconSizePx: Float): Boolean =
    abs(a.x - b.x) < iconSizePx &&
        abs(a.y - b.y) < iconSizePx

/**
 * Opaque overlay that tells the user this tab cannot be opened on the current plan, and offers
 * a button to re-present the paywall sheet.
 */
@Composable
private fun TerminalPaywallOverlay(
    title: String,
    body: String,
    required: RelayError.PaywallRequired,
) {
    // Dims the tab with 60% black and centres a card. The Upgrade button hands the given
    // PaywallRequired to the presenter through presentIfNeeded.
    val presenter = LocalPaywallPresenter.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.60f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .clip(RoundedCornerShape(12.dp))
                .glassSurface()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall.copy(
                    color = TermioTokens.fgPrimary(),
                ),
            )
            Text(
                text = body,
                style = TermioType.caption.copy(
                    color = TermioTokens.fgSecondary(),
                ),
            )
            Button(
                onClick = { presenter.presentIfNeeded(required) },
            ) { Text("Upgrade") }
        }
    }
}

/** Floating disc that opens the pane's message history; drawn like the other floating discs. */
@Composable
private fun FloatingHistoryDisc() {
    // The outer box is the 44 dp hit area, matching DraggableFloatingIcon, and the inner circle is
    // the smaller visible disc.
    Box(
        modifier = Modifier.size(44.dp).testTagId("history-floating-disc"),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(FLOATING_DISC_VISIBLE_SIZE)
                .clip(CircleShape)
                .floatingDiscSurface()
                .border(
                    TermioGlass.floatingDiscBorderWidth,
                    TermioTokens.borderSoft().copy(alpha = FLOATING_DISC_BORDER_ALPHA),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.History,
                contentDescription = stringResource(R.string.beginner_setting_history),
                modifier = Modifier.size(TermioGlass.floatingDiscIconSize),
                tint = TermioTokens.fgSecondary(),
            )
        }
    }
}

/** Floating alert disc shown while approvals are pending; adds a count badge when more than one is waiting. */
@Composable
private fun FloatingApprovalDisc(
    pendingCount: Int
) {
    val ext = TermioTokens
    // Unlike the history disc, this glass circle fills the whole 44 dp box.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .glassSurface(ext.bgElevated.copy(alpha = 0.20f))
            .border(
                width = 0.5.dp,
                color = ext.borderSoft.copy(alpha = 0.35f),
                shape = CircleShape
            )
            .testTagId("approval-pill"),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.NotificationsActive,
            contentDescription = stringResource(R.string.approval_permission_needed),
            modifier = Modifier.size(20.dp),
            tint = ext.statusWarn
        )
        // The badge appears only from two waiting entries upward. For example, 3 waiting shows a
        // warning-coloured badge reading 3, nudged outward at the top end.
        if (pendingCount > 1) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-2).dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(ext.statusWarn),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = pendingCount.toString(),
                    style = TermioType.caption.copy(
                        color = ext.fgInverse
                    )
                )
            }
        }
    }
}

// Mini grid that shows the panes of a floating pane as small dots,
// at most three rows, with the selected pane in the accent colour.
@Composable
private fun FloatingPaneMiniGrid(panes: List<PaneEntry>, selectedPaneId: String?) {
    // Drawn inside the picker disc; the list comes from the selected pane's connected group.
    val t = TermioTokens
    t.bgElevated
    val frag = 3
    Box(
        modifier = Modifier
            .size(FLOATING_DISC_VISIBLE_SIZE)
            .clip(CircleShape)
            .floatingDiscSurface()
            .border(0.5.dp, t.borderSoft.copy(alpha = 0.35f), CircleShape),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // Zero or one pane shows a single accent square, whatever the selection.
        if (panes.size <= 1) {
            Box(
                Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(t.accent),
            )
        } else {
            // Two to four panes use 2 columns and five or more use 3, with rows capped at frag =
            // 3. For example, 4 panes give 2 × 2, 7 panes give rows of 3, 3 and 1, and 12 panes
            // draw only the first 9.
            val cols = if (panes.size <= 4) 2 else 3
            val rows = panes.chunked(cols).take(frag)
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                rows.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.Top,
                    ) {
                        row.forEach { p ->
                            val selected = p.paneId == selectedPaneId
                            // The selected pane is accent-coloured, and the others use the muted
                            // foreground at 40% alpha.
                            Box(
                                Modifier
                                    .size(7.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(
                                        if (selected) t.accent else t.fgMuted.copy(alpha = 0.4f),
                                    ),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RealTerminalCrewChrome(visible: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Nothing is composed when visible is false, so the clickable chip takes no touches.
    if (!visible) return
    Row(
        modifier = modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = .55f)).clickable(onClick = onClick).testTagId("real-terminal-crew-signal").padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(TermioTokens.statusWarn))
        Text(stringResource(R.string.sweep_needs_you), style = TermioType.caption.copy(color = Color.White.copy(alpha = .9f), fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Banner shown when a pane deeplink doesn't resolve to a live agent,
 * naming the pane and offering a dismiss button.
 *
 * Styled with the existing [TermioTokens.statusWarn] tokens so the banner
 * reads as an informational warning.
 */
@Composable
private fun DeepLinkUnresolvedBanner(
    paneName: String,
    onDismiss: () -> Unit,
) {
    // This style is used only for the dismiss glyph at the end of the row.
    val style = com.selderel.termio.ui.designsystem.TermioType.body.copy(
        color = com.selderel.termio.ui.designsystem.TermioTokens.fgSecondary,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = com.selderel.termio.ui.designsystem.TermioSpacing.md,
                vertical = com.selderel.termio.ui.designsystem.TermioSpacing.sm,
            )
            .clip(RoundedCornerShape(com.selderel.termio.ui.designsystem.TermioRadius.md))
            .background(TermioTokens.statusWarn.copy(alpha = 0.16f))
            .border(
                width = 1.dp,
                color = TermioTokens.statusWarn.copy(alpha = 0.5f),
                shape = RoundedCornerShape(com.selderel.termio.ui.designsystem.TermioRadius.md),
            )
            .padding(
                horizontal = com.selderel.termio.ui.designsystem.TermioSpacing.md,
                vertical = com.selderel.termio.ui.designsystem.TermioSpacing.sm,
            )
            .testTagId("deeplink-unresolved-banner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(com.selderel.termio.R.string.pane_agent_unavailable),
                style = com.selderel.termio.ui.designsystem.TermioType.bodySm.copy(
                    color = com.selderel.termio.ui.designsystem.TermioTokens.fgPrimary,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // pane_not_live is formatted with paneName, which the tab passes as the raw deep-link
            // pane id.
            Text(
                text = stringResource(com.selderel.termio.R.string.pane_not_live, paneName),
                style = com.selderel.termio.ui.designsystem.TermioType.caption.copy(
                    color = com.selderel.termio.ui.designsystem.TermioTokens.fgSecondary,
                ),
            )
        }
        // The ✕ text is the dismiss target. Clipping to a circle before clickable bounds its press
        // indication to a circle.
        Text(
            text = "✕",
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = onDismiss)
                .padding(com.selderel.termio.ui.designsystem.TermioSpacing.sm),
            style = style,
        )
    }
}

/**
 * Binds ComposerView to one pane. The text is local state that is rebuilt when paneId changes,
 * while the images and the file attachment are owned by the caller and updated through its
 * callbacks.
 */
@Composable
private fun PaneComposerBar(
    paneId: String,
    kind: CrewAgentKind,
    draftStore: MessageDraftStore,
    sending: Boolean,
    enabled: Boolean,
    images: List<ByteArray>,
    onImagesChanged: (List<ByteArray>) -> Unit,
    onRestoreImages: (List<ByteArray>) -> Unit,
    attachment: PendingFileAttachment?,
    onAttachmentChanged: (PendingFileAttachment?) -> Unit,
    onPickerFailed: () -> Unit,
    onFileSendBlocked: () -> Unit,
    onSendText: (String, List<ByteArray>) -> Unit,
    onSendFile: (String, PendingFileAttachment) -> Unit,
    onStop: () -> Unit,
    onSendKeys: (List<String>) -> Unit,
    showControlKeys: Boolean,
) {
    // 草稿按 pane 从 MessageDraftStore 读取；
    // 变更同步写回 MessageDraftStore
    var text by remember(paneId) { mutableStateOf(draftStore.draft(paneId)) }
    // Remembered per pane and store so ComposerView gets a stable lambda; each edit updates the
    // local text and the store together.
    val onTextChanged: (String) -> Unit = remember(paneId, draftStore) {
        { t: String -> text = t; draftStore.setDraft(t, paneId) }
    }
    // Recall puts back the last sent text and its images. When nothing has been recorded for the
    // pane, it does nothing.
    val onRestoreLastSent: () -> Unit = remember(paneId, draftStore, onImagesChanged) {
        {
            val last = draftStore.lastSentInput(paneId)
            if (last != null) {
                text = last.text
                onImagesChanged(last.images)
            }
        }
    }
    // onPhotosPicked gets the append callback, so picked photos are added to the pending list
    // rather than replacing it.
    ComposerView(
        text = text,
        onTextChange = onTextChanged,
        attachments = images,
        onAttachmentsChange = onImagesChanged,
        onPhotosPicked = onRestoreImages,
        isSending = sending,
        isOnline = enabled,
        onSend = onSendText,
        attachment = attachment,
        onFileAttachmentChange = onAttachmentChanged,
        onPickerFailed = onPickerFailed,
        onFileSendBlocked = onFileSendBlocked,
        onSendFile = onSendFile,
        allowFileAttachments = true,
        onStop = onStop,
        agentKind = kind,
        onSendKeys = onSendKeys,
        onRecallLastInput = onRestoreLastSent,
        showControlKeys = showControlKeys,
    )
}

/**
 * Plain accessors that return or set exactly the State value they are given.
 */
private fun paneStoreStateValue(state: State<PaneStore.State>): PaneStore.State {
    return state.value
}

private fun sessionRowsValue(state: State<List<SessionRow>>): List<SessionRow> {
    return state.value
}

private fun isFirstFlagSet(state: State<Boolean>): Boolean {
    return state.value
}

private fun isSecondFlagSet(state: State<Boolean>): Boolean {
    return state.value
}

private fun setPaneEntry(state: MutableState<PaneEntry?>, entry: PaneEntry?) {
    state.value = entry
}

private fun setFirstIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun paneStatusesValue(state: State<Map<String, PaneStatus>>): Map<String, PaneStatus> {
    return state.value
}

private fun setSecondIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun conversationEntriesValue(state: State<List<ConversationEntry>>): List<ConversationEntry> {
    return state.value
}

private fun conversationUiStateValue(state: State<ConversationStore.UiState>): ConversationStore.UiState {
    return state.value
}

private fun askUserQuestionValue(state: State<AskUserQuestion?>): AskUserQuestion? {
    return state.value
}

private fun pendingTextValue(state: State<String?>): String? {
    return state.value
}

private fun fileEventsValue(state: State<List<FileIncomingEvent>>): List<FileIncomingEvent> {
    return state.value
}

private fun imagesValue(state: State<List<ByteArray>>): List<ByteArray> {
    return state.value
}

private fun pendingAttachmentValue(state: State<PendingFileAttachment?>): PendingFileAttachment? {
    return state.value
}

private fun draftTextValue(state: State<String>): String {
    return state.value
}

private fun terminalStateValue(state: State<SnapshotStore.TerminalState>): SnapshotStore.TerminalState {
    return state.value
}

private fun setRealTermState(state: MutableState<RealTermState>, value: RealTermState) {
    state.value = value
}

/**
 * Returns the stored action, which may be null, without running it.
 */
internal fun pendingActionValue(state: State<(() -> Unit)?>): (() -> Unit)? {
    return state.value
}

internal fun setDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

// Hands the options picked for a question of a tool use to the store, off the composition.
private fun terminalTabOptionSelected(scope: CoroutineScope, store: ConversationStore, toolUseId: String, questionIndex: Int, optionIndices: List<Int>) {
    scope.launch {
        store.answerAskUserQuestion(toolUseId, questionIndex, optionIndices)
    }
}

/**
 * Turns the conversation UI state and the reply error into snackbars in one host.
 */
@Composable
fun TerminalNotices(ui: ConversationStore.UiState, replyError: String?, modifier: Modifier = Modifier) {
    val snackbar = rememberTermioSnackbarState()
    val fileDeliveryNotice = ui.fileDeliveryNotice
    // The notice text is one of three: awaiting confirmation, received with a path, or received
    // with no confirmed location when path is null.
    val fileNoticeText = if (fileDeliveryNotice == null) null else when (fileDeliveryNotice.state) {
        ConversationStore.FileDeliveryState.CONFIRMATION_PENDING ->
            stringResource(R.string.file_delivery_confirmation_pending, fileDeliveryNotice.filename)
        ConversationStore.FileDeliveryState.CONFIRMED ->
            fileDeliveryNotice.path?.let { stringResource(R.string.file_delivery_received, fileDeliveryNotice.filename, it) }
                ?: stringResource(R.string.file_delivery_location_unconfirmed, fileDeliveryNotice.filename)
    }
    // Each effect is keyed on its value, so a repeated identical message is not shown again until
    // the value changes, and a null value shows nothing. File notices and reply errors follow the
    // same rule.
    LaunchedEffect(ui.lastSendError) {
        ui.lastSendError?.let { snackbar.show(it, TermioSnackbarKind.ERROR) }
    }
    LaunchedEffect(fileNoticeText) {
        fileNoticeText?.let { snackbar.show(it) }
    }
    LaunchedEffect(replyError) {
        replyError?.let { snackbar.show(it, TermioSnackbarKind.ERROR) }
    }
    TermioSnackbarHost(snackbar, modifier)
}
