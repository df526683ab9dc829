/*
 * Renders the paired-Macs settings page and drives its dialogs. MyMacsScreen collects the daemon
 * list from DaemonStore, starts one load, drops revoked entries, and passes the rest to
 * MyMacsScreenContent. That function lays out one MacGroupCard per daemon, then the pair and
 * Mac-client rows. Row callbacks only record the chosen daemon in screen state. That state then
 * shows a tmux-source sheet or a removal confirmation, whose confirm runs removeMacDaemon in a
 * coroutine and reports a failure message in a second alert. The private functions below build the
 * rows and badges, sized from the same spacing and row tokens.
 */
package com.selderel.termio.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.selderel.termio.model.DaemonEntry
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.SwipeAction
import com.selderel.termio.ui.designsystem.SwipeActionBox
import com.selderel.termio.ui.designsystem.SwipeActionRole
import com.selderel.termio.ui.designsystem.SwipeActionStrip
import com.selderel.termio.ui.designsystem.SwipeStripEdge
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioListRow
import com.selderel.termio.ui.designsystem.TermioPageLoading
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioRow
import com.selderel.termio.ui.designsystem.TermioSeparatedRowCard
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioStatusDot
import com.selderel.termio.ui.designsystem.TermioStatusDotKind
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.rememberSwipeActionController
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.launch

/**
 * Stateful entry point for the page. getMacClientUrl is forwarded as the Mac client link, and
 * onClose and onResult pass straight through to the content. api is handed only to the tmux-source
 * controller, so a null api reaches that controller unchanged.
 */
@Composable
fun MyMacsScreen(
    daemonStore: DaemonStore,
    getMacClientUrl: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onClose: () -> Unit = {},
    onResult: (Int, String) -> Unit = { _, _ -> },
    api: com.selderel.termio.network.RelayApi? = null,
) {
    // Captured here and passed down because MyMacsScreenContent takes the context as a parameter
    // instead of reading LocalContext itself.
    val context = LocalContext.current
    // collectAsState recomposes the screen whenever the store's daemons flow emits, so removals
    // and connection changes appear without extra wiring.
    val daemons by daemonStore.daemons.collectAsState()
    val scope = rememberCoroutineScope()
    // A non-null value is what shows the removal confirmation; setting it back to null hides it.
    var removingDaemon by remember { mutableStateOf<DaemonEntry?>(null) }
    var removalError by remember { mutableStateOf<String?>(null) }
    // Set through removeMacDaemon's isRemoving callback; while true, the confirmation's onDismiss
    // does nothing, so the alert cannot be closed mid-removal.
    var isRemoving by remember { mutableStateOf(false) }
    // Becomes true only after daemonStore.load() returns, so the content can tell "empty because
    // not loaded" apart from "loaded and empty".
    var hasLoaded by remember { mutableStateOf(false) }
    // A non-null value composes the tmux-source sheet for that daemon.
    var tmuxSourceDaemon by remember { mutableStateOf<DaemonEntry?>(null) }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the coroutine launched from onConfirm.
    val removeFailedMessage = stringResource(R.string.mymacs_remove_failed)

    // Keyed on Unit, so the load runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        daemonStore.load()
        hasLoaded = true
    }

    // Revoked entries are never rendered. If every daemon is revoked, the list is empty, and once
    // hasLoaded is true the page shows only the pair and client rows.
    val visibleDaemons = daemons.filterNot { it.revoked }

    GlassBackground {
        MyMacsScreenContent(
            modifier = modifier,
            onBack = onBack,
            daemons = visibleDaemons,
            hasLoadedDaemons = hasLoaded,
            onClose = onClose,
            context = context,
            macClientUrl = getMacClientUrl,
            onResult = onResult,
            onRemoveMac = { removingDaemon = it },
            onOpenTmuxSource = { tmuxSourceDaemon = it },
        )
    }
    // The sheet exists only while a daemon is selected; its onDismiss clears the selection, which
    // removes the sheet from composition.
    tmuxSourceDaemon?.let { daemon ->
        TmuxSourceSheet(rememberTmuxSourceController(daemon.id, api), onDismiss = { tmuxSourceDaemon = null })
    }

    // The alert works from this captured entry, so the name in the title, message and buttons
    // falls back to the unknown-name string when machineName is null.
    removingDaemon?.let { daemon ->
        val name = daemon.machineName ?: stringResource(R.string.daemon_unknown_name)
        // visible is always true because presence is controlled by removingDaemon. With
        // dismissOnConfirm false, the alert stays up after confirming until onFinish clears
        // removingDaemon.
        TermioAlert(
            title = stringResource(R.string.mymacs_remove_title, name),
            visible = true,
            onDismiss = { if (!isRemoving) removingDaemon = null },
            message = stringResource(R.string.mymacs_remove_message, name),
            confirmLabel = stringResource(R.string.mymacs_remove) + " " + name,
            dismissLabel = "Keep $name",
            dismissOnConfirm = false,
            onConfirm = {
                scope.launch {
                    // Receives setter lambdas instead of the state holders, so the removal routine
                    // writes isRemoving, removalError and removingDaemon without touching Compose
                    // state directly.
                    removeMacDaemon(
                        daemonStore = daemonStore,
                        daemon = daemon,
                        removeFailedMessage = removeFailedMessage,
                        isRemoving = { isRemoving = it },
                        onError = { removalError = it },
                        onFinish = { removingDaemon = null },
                    )
                }
            },
        )
    }

    // Shown whenever onError has stored a message; both confirming and dismissing just clear it.
    removalError?.let { message ->
        TermioAlert(
            title = stringResource(R.string.mymacs_remove_failed_title),
            visible = true,
            onDismiss = { removalError = null },
            message = message,
            confirmLabel = "Dismiss Mac removal error",
            onConfirm = { removalError = null },
        )
    }
}

/**
 * My Macs page: the header, one card per Mac, then the pair-a-Mac and get-the-Mac-client rows.
 * [onClose] opens pairing; [onResult] opens a Mac's local servers with its id and name.
 */
@Composable
internal fun MyMacsScreenContent(
    modifier: Modifier,
    onBack: () -> Unit,
    daemons: List<DaemonEntry>,
    hasLoadedDaemons: Boolean,
    onClose: () -> Unit,
    context: Context,
    macClientUrl: String,
    onResult: (Int, String) -> Unit,
    onRemoveMac: (DaemonEntry) -> Unit,
    onOpenTmuxSource: (DaemonEntry) -> Unit,
) {
    // Resolved once here because the onOpenLocalServers lambda runs on click, outside composition,
    // where stringResource cannot be called.
    val unknownName = stringResource(R.string.daemon_unknown_name)
    Column(modifier.fillMaxSize().testTagId("mymacs-screen")) {
        SettingsHeader(title = stringResource(R.string.settings_my_macs), onBack = onBack)
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.listGap),
        ) {
            // Until the first load returns, an empty list means "not loaded yet".
            if (!hasLoadedDaemons && daemons.isEmpty()) {
                // The fixed 96dp height gives the loading indicator room before any card exists.
                Box(Modifier.fillMaxWidth().height(96.dp)) { TermioPageLoading() }
            }
            // showHostLabel is true only with more than one daemon. With one Mac the sub-rows
            // carry no secondary text; with two, each local-servers and tmux row repeats its own
            // Mac's name.
            daemons.forEach { daemon ->
                MacGroupCard(
                    daemon = daemon,
                    showHostLabel = daemons.size > 1,
                    onRemove = { onRemoveMac(daemon) },
                    onOpenLocalServers = { onResult(daemon.id, daemon.machineName ?: unknownName) },
                    onOpenTmuxSource = { onOpenTmuxSource(daemon) },
                )
            }
            TermioSeparatedRowCard {
                Column {
                    // MyMacsPairRow(...) returns a composable function, and the trailing ()
                    // invokes it in this Column.
                    MyMacsPairRow(onPairMac = onClose)()
                    RowInsetDivider()
                    // Invoked the same way as the pair row; the context and URL are what this row
                    // needs to open the Mac client link.
                    MyMacsGetMacClientRow(context = context, getMacClientUrl = macClientUrl)()
                }
            }
        }
    }
}

/**
 * One card per daemon. It always has the swipeable Mac row, plus local-servers and tmux-source
 * rows only while the daemon is connected.
 */
@Composable
internal fun MacGroupCard(
    daemon: DaemonEntry,
    showHostLabel: Boolean,
    onRemove: () -> Unit,
    onOpenLocalServers: () -> Unit,
    onOpenTmuxSource: () -> Unit,
) {
    TermioSeparatedRowCard {
        Column {
            SwipeableMacRow(daemon = daemon, onRemove = onRemove)
            if (daemon.connected) {
                RowInsetDivider()
                LocalServersRow(
                    daemon = daemon,
                    showHostLabel = showHostLabel,
                    onClick = onOpenLocalServers,
                )
                RowInsetDivider()
                TmuxSourceRow(daemon = daemon, showHostLabel = showHostLabel, onClick = onOpenTmuxSource)
            }
        }
    }
}

/**
 * Wraps the Mac row in a swipe box with a single destructive trailing action. Tapping it calls
 * onRemove, which only asks the screen to confirm; nothing is removed here. The same controller
 * goes to both the box and the strip, tying the strip to this row's swipe state.
 */
@Composable
private fun SwipeableMacRow(daemon: DaemonEntry, onRemove: () -> Unit) {
    val swipeController = rememberSwipeActionController()
    val removeLabel = stringResource(R.string.mymacs_remove)
    SwipeActionBox(
        modifier = Modifier.fillMaxWidth(),
        controller = swipeController,
        trailing = {
            SwipeActionStrip(
                actions = listOf(
                    SwipeAction(
                        icon = Icons.Filled.Delete,
                        contentDescription = removeLabel,
                        onClick = onRemove,
                    ),
                ),
                role = SwipeActionRole.DESTRUCTIVE,
                edge = SwipeStripEdge.TRAILING,
                controller = swipeController,
            )
        },
    ) {
        MacRowContent(daemon = daemon)
    }
}

@Composable
private fun MacRowContent(daemon: DaemonEntry) {
    // The test tag includes the daemon id, so each Mac's row can be found separately when several
    // are listed.
    TermioListRow(
        primary = daemon.machineName ?: stringResource(R.string.daemon_unknown_name),
        modifier = Modifier.testTagId("myMacsRow-${daemon.id}"),
        icon = Icons.Filled.Computer,
        iconSize = TermioRow.leadingSlotSize,
        trailing = { MacStatusBadge(connected = daemon.connected) },
    )
}

@Composable
private fun MacStatusBadge(connected: Boolean) {
    // These three whens stay in step: connected gives the OK dot, OK color and connected label;
    // otherwise the WARN dot, warn color and offline label.
    val statusKind = when {
        connected -> TermioStatusDotKind.OK
        else -> TermioStatusDotKind.WARN
    }
    val color = when {
        connected -> TermioTokens.statusOk()
        else -> TermioTokens.statusWarn()
    }
    val label = when {
        connected -> stringResource(R.string.daemon_connected)
        else -> stringResource(R.string.daemon_offline)
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(TermioRadius.sm))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = TermioSpacing.sm, vertical = TermioSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TermioStatusDot(kind = statusKind)
        Text(
            text = label,
            style = TermioType.caption.copy(color = color),
        )
    }
}

@Composable
private fun LocalServersRow(
    daemon: DaemonEntry,
    showHostLabel: Boolean,
    onClick: () -> Unit,
) {
    TermioListRow(
        primary = stringResource(R.string.local_servers_title),
        modifier = Modifier.testTagId("mymacs-local-servers-${daemon.id}"),
        icon = Icons.Filled.Lan,
        iconSize = TermioRow.leadingSlotSize,
        secondary = if (showHostLabel) daemon.machineName ?: stringResource(R.string.daemon_unknown_name) else null,
        onClick = onClick,
        trailing = { RowChevron() },
    )
}

@Composable
private fun TmuxSourceRow(
    daemon: DaemonEntry,
    showHostLabel: Boolean,
    onClick: () -> Unit,
) {
    TermioListRow(
        primary = stringResource(R.string.tmux_source_row),
        modifier = Modifier.testTagId("mymacs-tmux-source-${daemon.id}"),
        icon = Icons.Filled.Dns,
        iconSize = TermioRow.leadingSlotSize,
        secondary = if (showHostLabel) daemon.machineName ?: stringResource(R.string.daemon_unknown_name) else null,
        onClick = onClick,
        trailing = { RowChevron() },
    )
}

@Composable
internal fun RowChevron() {
    // contentDescription is null because the chevron only hints at navigation; the row's own text
    // describes the action.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(TermioIcon.md),
        tint = TermioTokens.fgMuted(),
    )
}

/**
 * runCatching discards any exception from parsing or startActivity, for example when no app
 * handles ACTION_VIEW for the URL. The call then does nothing instead of crashing.
 */
internal fun openExternalUrl(context: Context, url: String) {
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }
}

@Composable
private fun RowInsetDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = TermioSpacing.md + TermioRow.leadingSlotSize + TermioSpacing.sm,
            )
            .height(0.5.dp)
            .background(TermioTokens.borderSoft()),
    )
}
