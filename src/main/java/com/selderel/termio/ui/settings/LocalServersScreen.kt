/*
 * Shows the servers listening on one daemon's machine, lets the user open a preview tunnel to a
 * port, and lets the user pin or hide a port. The screen holds the loaded port list, the loading
 * and error flags and the set of hidden ports, and passes them to the helper functions below. Data
 * flows from `load` into `response`. It is filtered by the hidden set, split into pinned and
 * discovered groups by `PortListSection`, and drawn one card per port by `PortRowCard`. Row
 * actions run in coroutines: `openTunnel` reports a preview URL back up, which swaps the whole
 * screen for `DevPreviewSheet`, and `pinPort` triggers a fresh `load`.
 */
package com.selderel.termio.ui.settings

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.DaemonPortsResponse
import com.selderel.termio.model.LocalServerPort
import com.selderel.termio.model.PortOrigin
import com.selderel.termio.network.RelayClient
import com.selderel.termio.network.RelayError
import com.selderel.termio.store.TargetGrantStore
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.LocalHazeState
import com.selderel.termio.ui.designsystem.TermioEmpty
import com.selderel.termio.ui.designsystem.TermioListRow
import com.selderel.termio.ui.designsystem.TermioMenu
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.subscription.LocalPaywallPresenter
import com.selderel.termio.ui.subscription.PaywallPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry point for the screen. A null `relayClient` makes `load` fall back to
 * `LocalServersFixtures.sample`. A non-null `preloadedResponse` skips the first fetch.
 */
@Composable
fun LocalServersScreen(
    daemonId: Int,
    machineName: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    relayClient: RelayClient? = null,
    targetGrantStore: TargetGrantStore? = null,
    preloadedResponse: DaemonPortsResponse? = null,
) {
    // Keyed on both `daemonId` and `preloadedResponse`, so switching daemons or passing a new
    // preload resets the list instead of showing the previous host's ports.
    var response by remember(daemonId, preloadedResponse) {
        mutableStateOf(preloadedResponse)
    }
    // Starts as false when a preload exists, because the effect below never runs `load` in that
    // case and would never clear the flag.
    val loading = remember(daemonId, preloadedResponse) { mutableStateOf(preloadedResponse == null) }
    // The error message is keyed only on `daemonId`, so it survives a change of
    // `preloadedResponse` for the same daemon.
    val error = remember(daemonId) { mutableStateOf<String?>(null) }
    // Not keyed, so an open preview stays open across recompositions. Setting it back to null
    // returns to the list.
    var previewUrl by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The same private preferences file is shared by every daemon. Each daemon's hidden ports live
    // under their own `daemon_<id>` key.
    val hiddenPrefs = remember(daemonId) { context.getSharedPreferences("termio_local_servers_hidden", Context.MODE_PRIVATE) }
    val hiddenPorts = remember(daemonId) {
        // Ports are stored as strings. Entries that do not parse as an Int are dropped instead of
        // failing, for example {"3000", "x"} becomes {3000}.
        mutableStateOf(hiddenPrefs.getStringSet("daemon_$daemonId", emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet())
    }

    // Restarts whenever the daemon, client or preload changes, and cancels any fetch still running
    // for the old values.
    LaunchedEffect(daemonId, relayClient, preloadedResponse) {
        if (preloadedResponse != null) return@LaunchedEffect
        load(loading, error, relayClient, daemonId, { response = it }, targetGrantStore, machineName)
    }

    // While a preview is open it replaces the whole screen.
    val url = previewUrl
    if (url != null) {
        // `Uri.getPort()` returns -1 when the URL has no explicit port, which the `portNum > 0`
        // check below relies on.
        val host = Uri.parse(url).host
        val portNum = Uri.parse(url).port
        val sheetTitle = if (host != null && portNum > 0) "$host:$portNum" else stringResource(R.string.local_servers_preview_title)
        DevPreviewSheet(url, sheetTitle, { previewUrl = null }, modifier)
        return
    }

    GlassBackground {
        Column(modifier = modifier.fillMaxSize().testTagId("local-servers-screen")) {
            SettingsHeader(stringResource(R.string.local_servers_title), onBack)
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(TermioSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
            ) {
                // The order matters. The spinner and error views appear only while there is no
                // response, so a reload after pinning keeps the old list on screen. A failed
                // reload also leaves that list visible, and its error text is not shown.
                when {
                    loading.value && response == null ->
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(top = TermioSpacing.xl),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator(color = TermioTokens.accent) }

                    // Retry runs `load` again in the screen's scope, and `load` clears the error
                    // before fetching.
                    error.value != null && response == null ->
                        TermioEmpty(
                            icon = Icons.Filled.Warning,
                            title = stringResource(R.string.local_servers_error_title),
                            description = error.value.orEmpty(),
                            modifier = Modifier.fillMaxWidth(),
                            actionLabel = stringResource(R.string.action_retry),
                            onAction = {
                                scope.launch {
                                    load(loading, error, relayClient, daemonId, { response = it }, targetGrantStore, machineName)
                                }
                            },
                        )

                    response != null -> {
                        val loaded = response!!
                        // Hiding applies only to non-pinned ports. With hidden {3000} and both a
                        // pinned and a discovered entry for port 3000, the pinned one still shows.
                        val visiblePorts = loaded.ports.filterNot { it.origin != PortOrigin.pinned && it.port in hiddenPorts.value }
                        // A missing or blank LAN address is treated the same as having no ports,
                        // because rows are labelled with that address.
                        if (visiblePorts.isEmpty() || loaded.lanIp.isNullOrBlank()) {
                            TermioEmpty(
                                icon = Icons.Filled.Dns,
                                title = stringResource(R.string.local_servers_empty_title),
                                description = stringResource(R.string.local_servers_empty_body),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // Only visible ports are passed down, so `PortListSection` never sees
                            // hidden ones.
                            PortListSection(
                                response = loaded.copy(ports = visiblePorts),
                                machineName = machineName,
                                daemonId = daemonId,
                                relayClient = relayClient,
                                targetGrantStore = targetGrantStore,
                                onTunnelReady = { previewUrl = it },
                                onPinned = { scope.launch { load(loading, error, relayClient, daemonId, { response = it }, targetGrantStore, machineName) } },
                                onHide = { port -> hidePort(hiddenPrefs, daemonId, hiddenPorts, port) },
                            )
                        }
                    }

                    else -> {}
                }
            }
        }
    }
}

/** Loads the per-daemon port list, surfacing relay errors and missing-grant cues. */
private suspend fun load(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    client: RelayClient?,
    daemonId: Int,
    onData: (DaemonPortsResponse) -> Unit,
    store: TargetGrantStore?,
    machineName: String?,
) {
    // Both flags are set before the request so that a retry or reload shows fresh state. On
    // success, `error` stays as cleared here.
    loading.value = true
    error.value = null
    // With no client the bundled sample data is used, so the screen renders without a relay.
    runCatching { client?.fetchDaemonPorts(daemonId) ?: LocalServersFixtures.sample }
        .onSuccess { onData(it) }
        .onFailure { throwable ->
            if (throwable is RelayError.TargetGrantRequired && store != null) {
                // Records the grant requirement for this daemon and machine. The error message
                // below is still set either way.
                store.require(throwable.requirement, daemonId, machineName)
            }
            // If the response is not updated here, the previous list (if any) is kept.
            error.value = throwable.message ?: "Failed to load ports"
        }
    // Runs after both success and failure, because `runCatching` absorbs the exception.
    loading.value = false
}

/** Persist a discovered port as hidden so it no longer appears in this host's list. */
private fun hidePort(
    prefs: SharedPreferences,
    daemonId: Int,
    hiddenPorts: MutableState<Set<Int>>,
    port: Int,
) {
    // Adding a port that is already hidden leaves the set unchanged. The state update makes the
    // row disappear on the next recomposition.
    hiddenPorts.value = hiddenPorts.value + port
    // The whole set is rewritten each time. `apply()` writes asynchronously, while the in-memory
    // state already reflects the change.
    prefs.edit().putStringSet("daemon_$daemonId", hiddenPorts.value.map(Int::toString).toSet()).apply()
}

/**
 * Renders the host caption, then the pinned group, then the discovered group. Ports with any other
 * origin are not drawn here.
 */
@Composable
private fun PortListSection(
    response: DaemonPortsResponse,
    machineName: String?,
    daemonId: Int,
    relayClient: RelayClient?,
    targetGrantStore: TargetGrantStore?,
    onTunnelReady: (String) -> Unit,
    onPinned: () -> Unit,
    onHide: (Int) -> Unit,
) {
    // The caller already checks for a blank address, so this guard only covers the null case and
    // then draws nothing.
    val lanIp = response.lanIp ?: return
    val displayName = machineName ?: stringResource(R.string.daemon_unknown_name)
    val pinned = response.ports.filter { it.origin == PortOrigin.pinned }
    val discovered = response.ports.filter { it.origin == PortOrigin.discovered }
    Text(
        text = stringResource(R.string.local_servers_on_host, displayName, lanIp),
        modifier = Modifier.padding(horizontal = TermioSpacing.xs),
        style = TermioType.caption.copy(color = TermioTokens.fgSecondary),
    )
    // A group whose header would have no rows under it is skipped.
    if (pinned.isNotEmpty()) {
        PortGroup(
            stringResource(R.string.local_servers_section_pinned),
            pinned, machineName, daemonId, relayClient, targetGrantStore, onTunnelReady, onPinned, onHide,
        )
    }
    if (discovered.isNotEmpty()) {
        PortGroup(
            stringResource(R.string.local_servers_section_discovered),
            discovered, machineName, daemonId, relayClient, targetGrantStore, onTunnelReady, onPinned, onHide,
        )
    }
}

/**
 * Draws a section header followed by one card per port, in list order.
 */
@Composable
private fun PortGroup(
    title: String,
    ports: List<LocalServerPort>,
    machineName: String?,
    daemonId: Int,
    relayClient: RelayClient?,
    targetGrantStore: TargetGrantStore?,
    onTunnelReady: (String) -> Unit,
    onPinned: () -> Unit,
    onHide: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = TermioSpacing.xs),
            style = TermioType.caption.copy(color = TermioTokens.fgMuted, fontWeight = FontWeight.SemiBold),
        )
        // Every card gets the same callbacks. Each card keeps its own busy and error state.
        for (port in ports) {
            PortRowCard(port, machineName, daemonId, relayClient, targetGrantStore, onTunnelReady, onPinned, onHide)
        }
    }
}

/**
 * Draws one port as a card. Listening ports get a Share action, and discovered ports also get a
 * Pin/Hide menu.
 */
@Composable
private fun PortRowCard(
    port: LocalServerPort,
    machineName: String?,
    daemonId: Int,
    relayClient: RelayClient?,
    targetGrantStore: TargetGrantStore?,
    onTunnelReady: (String) -> Unit,
    onPinned: () -> Unit,
    onHide: (Int) -> Unit,
) {
    val bg = TermioTokens.bgElevated
    val title = stringResource(R.string.local_servers_port_title, port.port, port.process)
    val listening = port.listening
    val scope = rememberCoroutineScope()
    // The busy, error and menu state is keyed on the port number, so it follows the port even if
    // the list order changes after a reload.
    val isOpening = remember(port.port) { mutableStateOf(false) }
    val tunnelError = remember(port.port) { mutableStateOf<String?>(null) }
    val rowContext = LocalContext.current
    val isPinning = remember(port.port) { mutableStateOf(false) }
    val menuOpen = remember(port.port) { mutableStateOf(false) }
    val paywallPresenter = LocalPaywallPresenter.current
    // Only ports that are not listening get a subtitle, which explains why they have no actions.
    val subtitle = if (!listening) stringResource(R.string.local_servers_not_running_hint) else null
    val hazeState = LocalHazeState.current
    // The glass surface is used only when glass chrome is active. Otherwise the card gets a plain
    // background of the same colour.
    val surface = if (isGlassChromeActive()) Modifier.glassSurface(bg) else Modifier.background(bg)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TermioSpacing.md))
            .then(surface)
            .alpha(if (listening) 1f else 0.6f),
    ) {
        TermioListRow(
            primary = title,
            modifier = Modifier.testTagId("local-server-port-${port.port}"),
            secondary = subtitle,
            trailing = if (!listening) null else {
                {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The spinner replaces the Share button while a tunnel request is in
                        // flight, which blocks a second request from the same row.
                        if (isOpening.value) {
                            CircularProgressIndicator(
                                modifier = Modifier
                                    .padding(horizontal = TermioSpacing.sm)
                                    .testTagId("local-server-share-loading-${port.port}"),
                                color = TermioTokens.fgSecondary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            TextButton(
                                onClick = {
                                    openTunnel(
                                        scope, isOpening, tunnelError, relayClient, daemonId, port,
                                        onTunnelReady, targetGrantStore, machineName, rowContext, paywallPresenter,
                                    )
                                },
                                modifier = Modifier.testTagId("local-server-share-${port.port}"),
                            ) {
                                Text(stringResource(R.string.local_servers_share))
                            }
                        }
                        // Pinned ports have nothing left to pin and cannot be hidden, so only
                        // discovered ports get the menu.
                        if (port.origin == PortOrigin.discovered) {
                            Box {
                                // While pinning, the spinner replaces the menu button, so the menu
                                // cannot be reopened for a second pin.
                                if (isPinning.value) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.padding(horizontal = TermioSpacing.sm),
                                        color = TermioTokens.fgSecondary,
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    IconButton(
                                        onClick = { menuOpen.value = true },
                                        modifier = Modifier.testTagId("local-server-discovered-menu-${port.port}"),
                                    ) {
                                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                                    }
                                }
                                // The menu stays anchored in the same Box as the button or
                                // spinner.
                                TermioMenu(menuOpen.value, { menuOpen.value = false }) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.local_servers_pin)) },
                                        onClick = {
                                            menuOpen.value = false
                                            pinPort(
                                                scope, isPinning, tunnelError, relayClient, daemonId, port,
                                                onPinned, targetGrantStore, machineName,
                                            )
                                        },
                                    )
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.local_servers_hide)) },
                                        onClick = {
                                            menuOpen.value = false
                                            onHide(port.port)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            },
        )
        // Shows the latest failure from either opening a tunnel or pinning, because both write to
        // this shared field.
        tunnelError.value?.let { message ->
            Text(
                text = message,
                modifier = Modifier.padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xs),
                style = TermioType.caption.copy(color = TermioTokens.statusErr),
            )
        }
    }
}

/**
 * Runs in the row's coroutine scope, so the request is cancelled if the row leaves composition.
 */
private fun openTunnel(
    scope: CoroutineScope,
    isOpening: MutableState<Boolean>,
    tunnelError: MutableState<String?>,
    client: RelayClient?,
    daemonId: Int,
    port: LocalServerPort,
    onTunnelReady: (String) -> Unit,
    store: TargetGrantStore?,
    machineName: String?,
    context: Context,
    presenter: PaywallPresenter,
) {
    scope.launch {
        isOpening.value = true
        tunnelError.value = null
        // With no client, `error()` throws an IllegalStateException. Its message "No relay client"
        // is then shown under the row.
        runCatching { client?.openTunnel(daemonId, port.port) ?: error("No relay client") }
            .onSuccess { onTunnelReady(it.previewUrl) }
            .onFailure { throwable ->
                if (throwable is RelayError.TargetGrantRequired && store != null) {
                    // Records the grant requirement, then falls through to the paywall or message
                    // handling below.
                    store.require(throwable.requirement, daemonId, machineName)
                }
                if (throwable is RelayError.LimitReached) {
                    // For a limit error, the cap is inserted into the message when known (for
                    // example a cap of 3 fills the count into `local_servers_limit`). Otherwise a
                    // message without a count is used. This branch bypasses the paywall presenter.
                    tunnelError.value = throwable.cap?.let { context.getString(R.string.local_servers_limit, it) } ?: context.getString(R.string.local_servers_limit_no_count)
                } else if (!presenter.presentIfNeeded(throwable)) {
                    tunnelError.value = throwable.message ?: "Could not open tunnel"
                }
            }
        // Resets after either outcome so the Share button comes back.
        isOpening.value = false
    }
}

/**
 * Pins a discovered port under its number and process name, then lets the screen reload the list.
 */
private fun pinPort(
    scope: CoroutineScope,
    isPinning: MutableState<Boolean>,
    tunnelError: MutableState<String?>,
    client: RelayClient?,
    daemonId: Int,
    port: LocalServerPort,
    onPinned: () -> Unit,
    store: TargetGrantStore?,
    machineName: String?,
) {
    scope.launch {
        isPinning.value = true
        tunnelError.value = null
        // `checkNotNull` throws an IllegalStateException whose message "No relay client" is shown
        // under the row.
        runCatching { checkNotNull(client) { "No relay client" }.pinLocalServerPort(daemonId, port.port, port.process) }
            .onSuccess { onPinned() }
            .onFailure {
                // Unlike `openTunnel`, failures here never go through the paywall presenter. The
                // message is always shown.
                if (it is RelayError.TargetGrantRequired && store != null) store.require(it.requirement, daemonId, machineName)
                tunnelError.value = it.message ?: "Could not pin port"
            }
        // Resets after either outcome. On success the reload started by `onPinned` runs in the
        // screen's scope and is not awaited here.
        isPinning.value = false
    }
}
