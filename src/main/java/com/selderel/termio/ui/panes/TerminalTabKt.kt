package com.selderel.termio.ui.panes

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.SelectionStyle
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.UserEntryFailureState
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
import com.selderel.termio.store.ProjectOrderStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.store.SnapshotStore
import com.selderel.termio.ui.approval.AskUserQuestionSheet
import com.selderel.termio.ui.approval.AwaitingPanesBanner
import com.selderel.termio.ui.approval.TextInputSheet
import com.selderel.termio.ui.banners.OfflineBlockerOverlay
import com.selderel.termio.ui.banners.OfflineModeBanner
import com.selderel.termio.ui.banners.ReconnectingBanner
import com.selderel.termio.ui.banners.shouldShowReconnectingBanner
import com.selderel.termio.ui.composer.shouldShowControlKeyToolbarToggle
import com.selderel.termio.ui.designsystem.TermioGlass
import com.selderel.termio.ui.designsystem.TermioMenu
import com.selderel.termio.ui.designsystem.TermioMenuItem
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TerminalWallpaperLayer
import com.selderel.termio.ui.messages.FailedMessagesBanner
import com.selderel.termio.ui.messages.FailedMessagesSheet
import com.selderel.termio.ui.messages.PaneHistoryDialog
import com.selderel.termio.ui.messages.failedUserEntries
import com.selderel.termio.ui.messages.shouldPresentFailedMessagesSheet
import com.selderel.termio.ui.terminal.RawTerminalInputBridge
import com.selderel.termio.ui.terminal.RawTerminalKeyboardView
import com.selderel.termio.ui.terminal.RealTermState
import com.selderel.termio.ui.terminal.RealTerminalSurface
import com.selderel.termio.ui.terminal.TerminalControlButton
import com.selderel.termio.ui.terminal.TerminalControlColumn
import com.selderel.termio.ui.terminal.TerminalControlId
import com.selderel.termio.ui.terminal.TerminalFontStabilityStore
import com.selderel.termio.ui.terminal.TerminalView
import com.selderel.termio.ui.terminal.liveBorderOverlay
import com.selderel.termio.ui.terminal.realTerminalBorderState
import com.selderel.termio.ui.terminal.terminalEdgeInset
import com.selderel.termio.ui.testTagId
import com.selderel.termio.util.flattenedOrderedPanes
import com.selderel.termio.util.paneIdWithCoord
import com.selderel.termio.util.panesInEffectiveGroup
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

private const val FLOATING_DISC_BORDER_ALPHA = 0.35f
private const val FLOATING_DISC_FILL_ALPHA = 0.2f
private val FLOATING_DISC_VISIBLE_SIZE: Dp = TermioGlass.floatingDiscVisibleSize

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
    val scope = rememberCoroutineScope()
    val state by paneStore.state.collectAsState()
    val sessionsBoard by (sessionsStore?.board ?: MutableStateFlow(emptyList<SessionRow>())).collectAsState()
    val activeDaemonOffline by daemonStore.activeDaemonOfflineFlow.collectAsState(initial = false)
    val activeDaemonConfirmedOnline by daemonStore.activeDaemonConfirmedOnlineFlow.collectAsState(initial = false)
    var selectedPane by remember { mutableStateOf<PaneEntry?>(null) }
    var showPaneSwitchMenu by remember { mutableStateOf(false) }

    // Every selection is persisted and marked opened. Mac focus needs both the global setting and
    // the per-call flag, so deep links and internal restores can skip it.
    fun selectPane(pane: PaneEntry, focusOnMac: Boolean = true) {
        selectedPane = pane
        persistSelectedPaneId(pane.paneId)
        sessionsStore?.markOpened(pane.paneId)
        if (focusMacOnSelect && focusOnMac) {
            scope.launch { actions.focusOnMac(pane) }
        }
    }

    fun routeToPane(paneId: String, board: List<SessionRow>, focusOnMac: Boolean = true) {
        // The live pane list wins over the sessions board. A board row is only converted to a
        // PaneEntry when the store does not have the pane.
        val pane = state.panes.firstOrNull { it.paneId == paneId }
            ?: board.firstOrNull { it.paneId == paneId }?.toPaneEntry()
            ?: return
        selectPane(pane, focusOnMac)
    }

    fun exitTerminal() {
        selectedPane = null
        persistSelectedPaneId(null)
        onExitToParent()
    }

    // Keyed on the pane value, so every change, including a fresh copy of the same pane, disposes
    // first (reporting false) and then reports again. Listeners can see a false then true pair on
    // each change.
    DisposableEffect(selectedPane) {
        onTerminalActiveChanged(selectedPane != null)
        onDispose { onTerminalActiveChanged(false) }
    }

    // Store lifetimes follow this composable. paneStore.start is launched in a coroutine, while
    // the status and awaiting stores start synchronously. All three stop on dispose.
    DisposableEffect(Unit) {
        statusStore.start(scope)
        awaitingStore.start(scope)
        scope.launch { paneStore.start(daemonStore, scope) }
        onDispose {
            paneStore.stop()
            statusStore.stop()
            awaitingStore.stop()
        }
    }

    var missingSelectionStreak by remember { mutableIntStateOf(0) }

    // Keeps the selected pane in sync with the store; a pane that disappears is only
    // dropped after the hysteresis decides it is really gone.
    LaunchedEffect(state.panes, initialSelectedPaneId, sessionsBoard) {
        // Restore runs only while nothing is selected. If the id is in neither the store nor the
        // board, routeToPane returns without selecting. Because this effect reruns on every panes
        // or board change, the restore is retried until the pane appears.
        if (selectedPane == null) {
            initialSelectedPaneId?.let { routeToPane(it, sessionsBoard) }
        }
        val current = selectedPane ?: return@LaunchedEffect
        val fresh = state.panes.firstOrNull { it.paneId == current.paneId }
        // A changed copy of the same pane replaces the held one, so later reads see current
        // fields. An equal copy just resets the miss streak without writing state.
        if (fresh != null && fresh != current) {
            selectedPane = fresh
            missingSelectionStreak = 0
        } else if (fresh != null) {
            missingSelectionStreak = 0
        } else {
            // The selected pane is missing from the store here, so the first argument is false.
            // Whether it is still on the sessions board and the current miss streak decide the
            // outcome. The streak is carried across runs and reset to zero whenever the pane is
            // seen again, so one missing snapshot alone cannot drop the selection.
            val result = PaneSelectionHysteresis.evaluate(
                false,
                sessionsBoard.any { it.paneId == current.paneId },
                missingSelectionStreak,
            )
            missingSelectionStreak = result.missingStreak
            // Deselecting also clears the persisted id, so a restart does not restore a vanished
            // pane. It evicts the snapshot store and the font stability entry kept for that pane
            // id.
            if (result.shouldDeselect) {
                selectedPane = null
                persistSelectedPaneId(null)
                missingSelectionStreak = 0
                evictSnapshotStore(current.paneId)
                TerminalFontStabilityStore.evict(current.paneId)
            }
        }
    }

    // Both flags are remembered per deep link id, so a new id starts unhandled and unresolved.
    var deepLinkHandled by remember(deepLinkPaneId) { mutableStateOf(false) }
    var deepLinkUnresolved by remember(deepLinkPaneId) { mutableStateOf(false) }

    // Routing waits until the target is known to the store or the board. It then runs at most once
    // per deep link id, because deepLinkHandled is remembered per id. Mac focus is skipped for
    // deep links.
    LaunchedEffect(deepLinkPaneId, state.panes, sessionsBoard) {
        val target = deepLinkPaneId ?: return@LaunchedEffect
        if (deepLinkHandled) return@LaunchedEffect
        val known = state.panes.any { it.paneId == target } || sessionsBoard.any { it.paneId == target }
        if (!known) return@LaunchedEffect
        routeToPane(target, sessionsBoard, false)
        deepLinkHandled = true
        deepLinkUnresolved = false
        onDeepLinkConsumed()
    }

    // Flags the deep link as unresolved if no matching pane shows up in time.
    LaunchedEffect(deepLinkPaneId) {
        if (deepLinkPaneId == null) return@LaunchedEffect
        deepLinkUnresolved = false
        // After 4000 ms without a match the unresolved banner shows. This effect is keyed only on
        // the id, so pane list updates do not restart the timer, and a later match still routes
        // and clears the flag.
        delay(4000L)
        if (!deepLinkHandled) {
            deepLinkUnresolved = true
        }
    }

    // Empty when nothing is selected, or when the selected pane is absent from the store during
    // the hysteresis window. The MRU snapshot is read only when panes or selection change, so MRU
    // updates alone do not reorder this list.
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

    val awaitingStatuses by awaitingStore.statuses.collectAsState()
    val awaitingEntries: List<AwaitingPaneEntry> = emptyList()

    // A custom name wins over the cleaned label, which is capped at 40. Ids not in the store fall
    // back to the raw id.
    val paneLabel: (String) -> String = { id ->
        state.panes.firstOrNull { it.paneId == id }
            ?.let { nameStore.customName(id) ?: it.cleanLabel(40) }
            ?: id
    }

    val haptics = LocalHapticFeedback.current
    var prevAwaiting by remember { mutableIntStateOf(0) }
    LaunchedEffect(awaitingStatuses) {
        val count = awaitingEntries.size
        if (count > prevAwaiting) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        prevAwaiting = count
    }

    val pane = selectedPane
    Column(modifier.fillMaxSize()) {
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
                        Modifier.weight(1f),
                    )
                }
            } else {
                // Back closes the terminal and clears the persisted selection only while a pane is
                // open. In the picker, back is left to the parent.
                BackHandler { exitTerminal() }
                val daemonId = paneStore.daemonIdForPane(pane.paneId)
                // Remembered per pane id. The daemon id is passed as a lambda so the store can
                // look it up later instead of keeping the value seen at first composition.
                val snapshotStore = remember(pane.paneId) {
                    snapshotStoreFor(pane.paneId) { paneStore.daemonIdForPane(pane.paneId) }
                }
                DisposableEffect(snapshotStore) {
                    // The snapshot store is started only for the non-real terminal path, but it is
                    // stopped on dispose either way.
                    if (!useRealTerminal) {
                        snapshotStore.start(scope)
                    }
                    onDispose { snapshotStore.stop() }
                }
                // Gets both the daemon id known now, which may be null, and a lambda for later
                // lookups.
                val conversationStore = remember(pane.paneId) {
                    conversationStoreFor(pane.paneId, daemonId) { paneStore.daemonIdForPane(pane.paneId) }
                }
                DisposableEffect(conversationStore) {
                    conversationStore.start(scope)
                    // Runs each time a pane's conversation store starts, so opening a pane marks
                    // it viewed.
                    statusStore.markViewed(pane.paneId)
                    onDispose { conversationStore.stop() }
                }
                val entries by conversationStore.entriesFlow.collectAsState()
                val ui by conversationStore.ui.collectAsState()
                val pendingAsk by conversationStore.pendingAskUserQuestion.collectAsState()
                val askSubmitError by conversationStore.askSubmitError.collectAsState()
                // A reconnecting daemon does not count as offline. The composer stays enabled and
                // the offline overlays stay hidden during reconnects.
                val daemonOffline = ui.isDaemonOffline && !ui.isDaemonReconnecting

                val inputBridge = remember(pane.paneId) { RawTerminalInputBridge() }
                var rawKeyboardVisible by remember(pane.paneId) { mutableStateOf(false) }
                var rawCursorKeys by remember(pane.paneId) { mutableStateOf(false) }

                val incomingFilesFlow = remember(fileInboxStore) {
                    fileInboxStore?.files ?: MutableStateFlow(emptyList<FileIncomingEvent>())
                }
                val incomingFiles by incomingFilesFlow.collectAsState()
                // Only the three newest incoming files by upload time get cards.
                val recentFiles = incomingFiles.sortedByDescending { it.uploadedAtMs }.take(3)

                val pendingImagesFlow = remember(pane.paneId) {
                    // A shared image is seeded into the pane's drafts only if that pane has no
                    // pending images yet. It never replaces a draft. Being inside remember, this
                    // runs once per pane id.
                    if (sharedImage != null && draftStore.pendingImages(pane.paneId).value.isEmpty()) {
                        draftStore.setPendingImages(pane.paneId, listOf(sharedImage))
                    }
                    draftStore.pendingImages(pane.paneId)
                }
                val pendingImages by pendingImagesFlow.collectAsState()
                val pendingFileFlow = remember(pane.paneId) { draftStore.pendingFile(pane.paneId) }
                val pendingFile by pendingFileFlow.collectAsState()

                var showHistory by remember(pane.paneId) { mutableStateOf(false) }
                var showApprovalPill by remember(pane.paneId) { mutableStateOf(false) }
                var showTextInput by remember(pane.paneId) { mutableStateOf(false) }
                var showFailedSheet by remember(pane.paneId) { mutableStateOf(false) }

                val lastReplyError by awaitingStore.lastReplyError.collectAsState()
                val snapshotState by snapshotStore.state.collectAsState()
                var realTermState by remember(pane.paneId) {
                    mutableStateOf<RealTermState>(RealTermState.Connecting)
                }

                // Only awaiting statuses that need an owner action count here. Other awaiting
                // styles are ignored.
                val ownerAwaiting = (awaitingStatuses[pane.paneId] as? PaneStatus.Awaiting)
                    ?.takeIf { PaneAwaitingStore.isOwnerActionAwaiting(it) }

                // For example, a custom name "build" gives "build · " followed by the id with its
                // coordinate.
                val title = (nameStore.customName(pane.paneId) ?: pane.cleanLabel(60)) +
                    " \u00b7 " + paneIdWithCoord(pane)
                val failedCount = entries.count {
                    (it as? ConversationEntry.User)?.entry?.failureState is UserEntryFailureState.SendFailed
                }

                // Not keyed on the pane, so measured sizes carry over when switching panes.
                var containerSize by remember { mutableStateOf(IntSize.Zero) }
                var imeBoxSize by remember { mutableStateOf(IntSize.Zero) }
                // Height taken away by the IME: outer box minus the ime-padded box.
                val keyboardLift = (containerSize.height - imeBoxSize.height).coerceAtLeast(0).toFloat()

                Box(Modifier.fillMaxSize().onSizeChanged { containerSize = it }) {
                    Box(Modifier.fillMaxSize().imePadding().onSizeChanged { imeBoxSize = it }) {
                        Column(Modifier.fillMaxSize()) {
                            ReconnectingBanner(
                                shouldShowReconnectingBanner(
                                    ui.isDaemonReconnecting,
                                    ui.isDaemonOffline || activeDaemonOffline,
                                    activeDaemonConfirmedOnline,
                                ),
                            )
                            // Shown only when there are entries to read. With no entries, the
                            // blocking overlay below is used instead.
                            OfflineModeBanner(
                                daemonOffline && entries.isNotEmpty(),
                                ui.offlineSinceMs,
                                offlineReason = ui.offlineReason,
                                onRetry = { conversationStore.retryFetch() },
                            )
                            Box(Modifier.weight(1f).fillMaxWidth().testTagId("terminal-slot")) {
                                if (wallpaperUri != null) {
                                    TerminalWallpaperLayer(
                                        wallpaperUri,
                                        Modifier.fillMaxSize(),
                                        1f - wallpaperDim,
                                        blurRadius = wallpaperBlur.dp,
                                    )
                                }
                                if (useRealTerminal && relayClient != null) {
                                    // Focus state is per pane, so the border overlay does not
                                    // carry focus from the previous pane.
                                    var surfaceFocused by remember(pane.paneId) { mutableStateOf(false) }
                                    // key forces a new terminal surface for each pane id instead
                                    // of reusing the previous pane's internal state.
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
                                    Box(
                                        Modifier.matchParentSize()
                                            .terminalEdgeInset(edgeInset)
                                            .liveBorderOverlay(realTerminalBorderState(realTermState, surfaceFocused)),
                                    )
                                    // True only for an awaiting status with the crew signal
                                    // selection style. Any other status leaves the crew chrome
                                    // unflagged.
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
                                    // A transparent background lets the wallpaper layer show
                                    // through. Null keeps the view's own background.
                                    val backgroundColor: Color? = if (wallpaperUri != null) Color.Transparent else null
                                    TerminalView(
                                        snapshotStore,
                                        title,
                                        Modifier.fillMaxSize()
                                            .terminalEdgeInset(edgeInset)
                                            .pointerInput(pane.paneId) {
                                                // A long enough horizontal swipe leaves the terminal.
                                                val threshold = 72.dp.toPx()
                                                // The total is reset at each drag start. abs means a
                                                // swipe in either direction counts. At a density of
                                                // 3, the 72 dp threshold is 216 px.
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
                                // Lets the click handler call the latest onOpenSettings without
                                // rebuilding the control column.
                                val currentOnOpenSettings by rememberUpdatedState(onOpenSettings)
                                val landscapeWithKeyboard =
                                    LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                                        keyboardLift > 0f
                                // In landscape with the keyboard up, the control column is hidden
                                // to save height.
                                if (!landscapeWithKeyboard) {
                                    TerminalControlColumn(
                                        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
                                        buildList {
                                            // The keyboard toggle is only offered for the real
                                            // terminal, which is the only path that shows the raw
                                            // keyboard.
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
                                            selected = controlId == TerminalControlId.KEYBOARD && rawKeyboardVisible,
                                            onClick = {
                                                when (controlId) {
                                                    TerminalControlId.KEYBOARD -> rawKeyboardVisible = !rawKeyboardVisible
                                                    TerminalControlId.SETTINGS -> currentOnOpenSettings()
                                                    else -> Unit
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                            if (ownerAwaiting != null) {
                                showApprovalPill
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
                            // Hidden while offline, where the offline banner or overlay covers the
                            // state instead.
                            if (failedCount > 0 && !daemonOffline) {
                                FailedMessagesBanner(failedCount, { showFailedSheet = true })
                            }
                            // When visible, the raw keyboard takes the composer's place. Its bytes
                            // go through the same bridge that the terminal surface was given.
                            if (useRealTerminal && rawKeyboardVisible) {
                                RawTerminalKeyboardView(
                                    { bytes -> inputBridge.send(bytes) },
                                    { rawKeyboardVisible = false },
                                    Modifier.fillMaxWidth(),
                                    rawCursorKeys,
                                )
                            } else {
                                val fileReadFailed = stringResource(R.string.file_picker_read_failed)
                                val fileNotReady = stringResource(R.string.file_send_not_ready)
                                PaneComposerBar(
                                    pane.paneId,
                                    pane.agentKind,
                                    draftStore,
                                    ui.pendingSend,
                                    !daemonOffline,
                                    pendingImages,
                                    { images -> draftStore.setPendingImages(pane.paneId, images) },
                                    { added -> draftStore.addPendingImages(pane.paneId, added) },
                                    pendingFile,
                                    { file -> draftStore.setPendingFile(pane.paneId, file) },
                                    { conversationStore.reportFileSelectionFailure(fileReadFailed) },
                                    { conversationStore.reportFileSelectionFailure(fileNotReady) },
                                    { text, images ->
                                        draftStore.clear(pane.paneId)
                                        // Sending persists the pane id, so the pane in use is the
                                        // one restored later.
                                        persistSelectedPaneId(pane.paneId)
                                        scope.launch { conversationStore.send(text, images) }
                                    },
                                    { text, file -> scope.launch { conversationStore.sendFile(text, file) } },
                                    { scope.launch { conversationStore.interrupt() } },
                                    { keys -> scope.launch { conversationStore.sendKeys(keys) } },
                                    showControlKeyToolbar,
                                    showKeyboardAccessory,
                                    onOpenSettings,
                                )
                            }
                        }
                        TerminalNotices(
                            ui,
                            lastReplyError,
                            Modifier.align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xl),
                        )
                    }
                    // Offline with nothing to show blocks the whole pane, the counterpart of the
                    // banner above.
                    OfflineBlockerOverlay(
                        daemonOffline && entries.isEmpty(),
                        ui.offlineSinceMs,
                        offlineReason = ui.offlineReason,
                        onRetry = { conversationStore.retryFetch() },
                    )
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
                    // One list shared by all floating icons here. A new empty list is made
                    // whenever the container size or the keyboard lift changes.
                    val floatingIconRects = remember(containerSize, keyboardLift) { mutableStateListOf<Rect>() }
                    if (showFloatingIcons) {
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
                    // The approval disc needs both an owner-action awaiting status and the pill
                    // flag.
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
                    val failedEntries = failedUserEntries(entries)
                    if (shouldPresentFailedMessagesSheet(showFailedSheet, failedEntries)) {
                        FailedMessagesSheet(
                            failedEntries,
                            ui.sendFailureCount,
                            { id -> scope.launch { conversationStore.retry(id) } },
                            { conversationStore.retryAll() },
                            { id -> scope.launch { conversationStore.discard(id) } },
                            { scope.launch { conversationStore.discardAll() } },
                            { showFailedSheet = false },
                        )
                    }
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
                    if (showTextInput) {
                        TextInputSheet(
                            paneLabel(pane.paneId),
                            { text ->
                                persistSelectedPaneId(pane.paneId)
                                // A typed reply goes to the awaiting store for this pane, and the
                                // pane id is persisted first.
                                scope.launch { awaitingStore.reply(pane.paneId, text) }
                            },
                            { showTextInput = false },
                        )
                    }
                    val question = pendingAsk?.takeIf {
                        // Shown only when the prefs allow this tool use id, or when always-show is
                        // on.
                        AskUserQuestionCardPrefs.shouldPresent(it.toolUseId, alwaysShowAskUserQuestion)
                    }
                    if (question != null) {
                        AskUserQuestionSheet(
                            question,
                            paneLabel(pane.paneId),
                            { toolUseId, optionIndex, answers ->
                                scope.launch {
                                    conversationStore.submitAskUserQuestion(toolUseId, optionIndex, answers)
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
