/*
 * Runs a live terminal pane in a WebView that loads an xterm page from app assets and connects it
 * to a relay terminal websocket through TerminalMirrorClient. Compose state decides when an attach
 * is active: the page has loaded, the size is measured, the app is in the foreground or a media
 * pick is holding it, and the pane is not displaced or cooling down. Each run of the attach effect
 * builds an attach URL from geometry and open-latency fields, connects a mirror, and routes
 * input-bridge bytes to it. Websocket output is batched in the shared holder and written into the
 * page as base64 on a short timer, while page callbacks come back through the AndroidTerminal
 * interface. Displacement, reclaim and IME, controls or viewport changes all end in attach
 * restarts or page refit scripts, coordinated through one RealTerminalHolder per pane.
 */
package com.selderel.termio.ui.terminal

import android.annotation.SuppressLint
import android.util.Base64
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selderel.termio.R
import com.selderel.termio.network.Endpoints
import com.selderel.termio.network.RelayClient
import com.selderel.termio.terminal.TerminalMirrorClient
import com.selderel.termio.terminal.TerminalProtocol
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.MediaPickExcursion
import com.selderel.termio.ui.openUrlInBrowser
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import org.json.JSONTokener

/**
 * Length of the suspension after a displacement; fill-screen attach stays off for this long, and
 * the same span sets the deadline handed to the takeover overlay.
 */
private const val RealTerminalDisplacementCooldownMs = 5_000L

/**
 * Pause after the app returns to the foreground before the page is asked to refit and snap to the
 * bottom, so it measures the restored layout.
 */
const val RealTerminalForegroundRefitSettleMs = 600L

/**
 * Keeps the banner fill nearly opaque so its text stays readable over terminal output.
 */
const val DISPLACED_BANNER_FILL_ALPHA = 0.94f

/**
 * Only the two displacement reasons give the take-back text and a true flag; any other string, and
 * null, give the generic ended text with false. For example, "displaced_by_other_device" yields
 * the take-back message and true.
 */
fun terminalEndCopy(rawReason: String?): TerminalEndCopy = when (rawReason) {
    "displaced_by_open", "displaced_by_other_device" -> TerminalEndCopy(
        "This pane is now controlled from another device. Reopen it here to take it back.",
        true,
    )
    else -> TerminalEndCopy(
        "This terminal session ended.",
        false,
    )
}

@Composable
fun RealTerminalDisplacedBanner(text: String, modifier: Modifier = Modifier) {
    // One shape serves both clip and border, so the warning outline follows the rounded fill
    // exactly.
    val shape = RoundedCornerShape(TermioRadius.sm)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(TermioTokens.bgElevated.copy(alpha = DISPLACED_BANNER_FILL_ALPHA))
            .border(1.dp, TermioTokens.statusWarn, shape)
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon with no content description, so screen readers announce only the banner
        // text.
        Icon(
            imageVector = Icons.Filled.SwapHoriz,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .padding(end = TermioSpacing.sm),
            tint = TermioTokens.statusWarn,
        )
        // Weight 1 gives the text all width left after the icon, so long messages wrap instead of
        // overflowing the row.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = TermioType.caption.copy(color = TermioTokens.fgPrimary),
        )
    }
}

/**
 * Branch order is priority: copy mode wins over every connection state, so a Ready pane in copy
 * mode shows Paused, and any state other than Ready or Reconnecting is Offline.
 */
fun realTerminalBorderState(state: RealTermState, copyMode: Boolean): TerminalBorderState = when {
    copyMode -> TerminalBorderState.Paused
    state is RealTermState.Ready -> TerminalBorderState.Live
    state is RealTermState.Reconnecting -> TerminalBorderState.Reconnecting
    else -> TerminalBorderState.Offline
}

// Minimum attach font for the non-fill, non-fixed-font preview.
const val READABLE_MIN_FONT = 16f

// Hard floor for every other attach.
const val PAGE_HARD_MIN_FONT = 9f

/**
 * fillScreen selects the attach geometry and the font floor, and fill-screen attach is paused
 * while in the background without a media-pick hold. wallpaperMode makes the WebView transparent.
 * bridge carries keystrokes into whichever mirror is attached. onState and onCopyModeChange
 * receive each change after composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun RealTerminalSurface(
    client: RelayClient?,
    paneId: String,
    daemonId: Int?,
    userFontSize: Float,
    fixedFontSize: Boolean = false,
    historyLimit: Int = 500,
    scrollSensitivity: Float = 1.5f,
    fillScreen: Boolean = true,
    wallpaperMode: Boolean = false,
    onState: (RealTermState) -> Unit = {},
    onCopyModeChange: (Boolean) -> Unit = {},
    onToggleFullscreen: (Boolean) -> Unit = {},
    bridge: RawTerminalInputBridge = RawTerminalInputBridge(),
    controlsVisible: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val context = LocalContext.current.applicationContext
    // Every remember here is keyed by paneId, so switching panes resets to Connecting with fresh
    // flags, a fresh holder and a zero size.
    var state by remember(paneId) { mutableStateOf<RealTermState>(RealTermState.Connecting) }
    var copyMode by remember(paneId) { mutableStateOf(false) }
    var pageLoaded by remember(paneId) { mutableStateOf(false) }
    var displaySizePx by remember(paneId) { mutableStateOf(IntSize.Zero) }
    // Recomputed on each composition from the current font preference; the value is captured by
    // each attach run and by the websocket listener it builds.
    val attachFontSize = realTerminalAttachFontSize(fillScreen, userFontSize, fixedFontSize)
    // Outlives recompositions and is shared by the effects, the websocket listener, the JavaScript
    // interface closures and the output flush runnables.
    val holder = remember(paneId) { RealTerminalHolder() }
    var displacementCooldownActive by remember(paneId) { mutableStateOf(false) }
    // Each time cooldown turns on, this waits the cooldown and clears it; if something clears it
    // sooner, the effect restarts with false and does nothing.
    LaunchedEffect(displacementCooldownActive) {
        if (displacementCooldownActive) {
            delay(RealTerminalDisplacementCooldownMs)
            displacementCooldownActive = false
        }
    }
    var takeoverModel by remember(paneId) { mutableStateOf(TakeoverChromeModel()) }
    var displaced by remember(paneId) { mutableStateOf(false) }
    // Null until the first displacement; then the cooldown deadline in wall-clock milliseconds,
    // and 0 after a reclaim.
    var displacementCooldownUntilMs by remember(paneId) { mutableStateOf<Long?>(null) }
    // A takeover toast stays up for 2 seconds and is then marked consumed.
    LaunchedEffect(takeoverModel.showToast) {
        if (takeoverModel.showToast) {
            delay(2_000L)
            takeoverModel = takeoverModel.toastConsumed()
        }
    }
    // A pending takeover that gets no answer within 5 seconds is timed out in the model.
    LaunchedEffect(takeoverModel.pending) {
        if (takeoverModel.pending) {
            delay(5_000L)
            takeoverModel = takeoverModel.pendingTimedOut()
        }
    }
    // Reaching Ready in a mode that grants control marks control as granted, unless the daemon is
    // read-only.
    LaunchedEffect(state) {
        val current = state
        if (current is RealTermState.Ready && modeGrantsControl(current.mode) && !holder.daemonReadOnly) {
            takeoverModel = takeoverModel.controlGranted()
        }
    }
    // Fill-screen attach is suspended while this pane is displaced or cooling down after displacement.
    val attachWanted = fillScreen && !displacementCooldownActive && !displaced
    // Reported from an effect, so callers see each state after composition rather than during it.
    LaunchedEffect(state) {
        onState(state)
    }
    LaunchedEffect(copyMode) {
        onCopyModeChange(copyMode)
    }
    // When the pane or client changes, or the surface leaves composition, the generation bump
    // voids any deferred open and the takeover session for this pane is exited.
    DisposableEffect(paneId, client) {
        onDispose {
            holder.attachGeneration += 1
            TakeoverSession.shared.exit(paneId)
        }
    }
    val foreground = rememberProcessForeground()
    // A key of the attach effect; incrementing it tears down the current mirror and attaches again
    // even when no other input changed.
    var outputReseedNonce by remember(paneId) { mutableStateOf(0) }
    // Kept true while a media pick is in progress, so the attach survives the app going to the
    // background for the picker.
    val mediaPickHold by MediaPickExcursion.active.collectAsState()
    // attachWanted is passed in the fillScreen slot, so a displaced or cooling-down pane is
    // treated like a non-fill one, needing only a loaded page.
    val attachActive = realTerminalAttachActive(
        pageLoaded,
        attachWanted,
        foreground,
        displaySizePx != IntSize.Zero,
        mediaPickHold,
    )
    // Scoped to this composition, so a pending measurement coroutine is cancelled when the surface
    // leaves.
    val coroutineScope = rememberCoroutineScope()
    // Each change of these keys first disposes the previous run, detaching its mirror, and then
    // runs the attach steps again.
    DisposableEffect(attachActive, attachWanted, client, paneId, outputReseedNonce) {
        // Each run bumps the generation so a deferred open from an older run is ignored.
        holder.attachGeneration += 1
        // Captured for this run; open compares it with the holder so a delayed open from an older
        // run does nothing.
        val attachGeneration = holder.attachGeneration
        // Set only when open runs, which may happen later inside the measuring coroutine;
        // onDispose reads it then, so a late open is still detached.
        var mirrorClient: TerminalMirrorClient? = null
        if (client != null && attachActive) {
            // Geometry takes sizes in dp: for example 1080 px at density 2.625 gives about 411.4
            // dp.
            val geometry = RealTerminalFillGeometry.compute(
                fillScreen,
                with(density) { displaySizePx.width.toDp() }.value,
                with(density) { displaySizePx.height.toDp() }.value,
            )
            state = RealTermState.Connecting
            // Paired with the exit in the paneId and client dispose effect.
            if (geometry.mode == "takeover") {
                TakeoverSession.shared.enter(paneId)
            }
            // The first attach for this holder, or one right after a deliberate reclaim, is an
            // open; every other run is a reattach.
            val isOpen = !holder.hasAttachedOnce || holder.pendingDeliberateReclaim
            if (!holder.hasAttachedOnce) {
                // The latency sample is taken only before the first attach, so reattaches reuse
                // the same sample.
                holder.openLatency = TerminalOpenLatencySample.forPane(paneId)
            }
            // Both flags are consumed here, so the next run is a plain reattach unless a reclaim
            // sets the flag again.
            holder.pendingDeliberateReclaim = false
            holder.hasAttachedOnce = true

            fun open(cols: Int?, rows: Int?) {
                // Stale guard: a newer run or a dispose has bumped the generation since this run
                // captured it.
                if (holder.attachGeneration != attachGeneration) return
                TerminalGeometryDiagnostics.record(
                    context,
                    "attach",
                    "open=$isOpen cols=${cols ?: "none"} rows=${rows ?: "none"} displaySizePx=" +
                        "${displaySizePx.width}x${displaySizePx.height} attachFontPx=${attachFontSize.toInt()} " +
                        "fixedFont=$fixedFontSize",
                )
                val latency = holder.openLatency
                val latencyAttachCount = holder.latencyAttachCount
                holder.latencyAttachCount = latencyAttachCount + 1
                // The first open sends the sample's own reason and a null last argument; every
                // later open sends "reattach" and repeats the sample's openId as the last
                // argument. With a count of 0, 1, 2 only the first uses the sample reason.
                val reason = if (latencyAttachCount == 0) latency?.reason else "reattach"
                val url = Endpoints.terminalAttachUrl(
                    client.baseUrl,
                    paneId,
                    cols,
                    rows,
                    geometry.mode,
                    geometry.force,
                    daemonId,
                    historyLimit,
                    isOpen,
                    latency?.openId,
                    latency?.tapAtMonotonicMs,
                    latency?.clientBuild,
                    latency?.clientTapAtUtc,
                    reason,
                    if (latencyAttachCount == 0) null else latency?.openId,
                )
                // The listener receives the captured font, wallpaper and history settings plus
                // callbacks that write back into this composable's state.
                val mirror = TerminalMirrorClient(
                    client.terminalWsClient,
                    url,
                    client.terminalAuthHeaders(),
                    wsListener(
                        holder,
                        attachFontSize,
                        fixedFontSize,
                        wallpaperMode,
                        historyLimit,
                        scrollSensitivity,
                        onDisplaced = { displacedReason ->
                            // A reclaim we started ourselves echoes back as a displacement; ignore it.
                            if (System.currentTimeMillis() >= holder.reclaimInFlightUntilMs) {
                                // Setting displaced makes attachWanted false, which drops
                                // attachActive and tears this attach down through the effect keys.
                                displaced = true
                                displacementCooldownActive = true
                                // Deadline for the overlay's countdown; the boolean flag above is
                                // what actually blocks attach.
                                displacementCooldownUntilMs = System.currentTimeMillis() + RealTerminalDisplacementCooldownMs
                                // Only "displaced_by_open" maps to OPENED_THERE; every other
                                // reason counts as another device.
                                takeoverModel = takeoverModel.displacedFired(
                                    if (displacedReason == "displaced_by_open") {
                                        DisplacedFlavor.OPENED_THERE
                                    } else {
                                        DisplacedFlavor.OTHER_DEVICE
                                    },
                                )
                            }
                        },
                        onAuthoritativeControl = {
                            takeoverModel = takeoverModel.controlGranted()
                        },
                        onTakeoverAvailable = {
                            holder.pendingDeliberateReclaim = true
                            holder.reclaimInFlightUntilMs = System.currentTimeMillis() + 3000
                            if (displaced) {
                                // Clearing displaced alone changes attachWanted, so the attach
                                // effect reruns and, with the reclaim flag set, sends an open. The
                                // 3 second window keeps the echo of this reclaim from being taken
                                // as a displacement.
                                displaced = false
                            } else {
                                // When not displaced, no effect key would change, so the nonce is
                                // bumped to force the reclaiming attach.
                                outputReseedNonce++
                            }
                            displacementCooldownActive = false
                            displacementCooldownUntilMs = 0L
                            takeoverModel = takeoverModel.controlGranted()
                        },
                        onNotice = { notice ->
                            TerminalGeometryDiagnostics.record(context, "notice", notice.logLine())
                        },
                        onReadOnlyNotice = {
                            takeoverModel = takeoverModel.displacedFired(DisplacedFlavor.OTHER_DEVICE)
                        },
                        setState = { state = it },
                    ),
                )
                // holder.client is the target for bridge input and page callbacks; the local copy
                // lets this run's dispose detach exactly its own mirror.
                holder.client = mirror
                mirrorClient = mirror
                // Replaces any earlier sender, so keystrokes always go to the mirror of the latest
                // open.
                bridge.sendBytes = { bytes ->
                    // Typing while displaced or read-only reclaims control first.
                    if (displaced || holder.readOnlyNoticeShown) {
                        // Same reclaim path as the takeover-available callback, plus clearing the
                        // read-only notice flag; the bytes are then sent through the current
                        // holder.client.
                        holder.pendingDeliberateReclaim = true
                        holder.reclaimInFlightUntilMs = System.currentTimeMillis() + 3000
                        if (displaced) {
                            displaced = false
                        } else {
                            outputReseedNonce++
                        }
                        holder.readOnlyNoticeShown = false
                        displacementCooldownActive = false
                        displacementCooldownUntilMs = 0L
                        takeoverModel = takeoverModel.controlGranted()
                    }
                    holder.client?.sendInput(bytes)
                }
                // Connects only after holder and bridge are wired, so early output and input find
                // this mirror.
                mirror.connect()
            }

            // An opening takeover attach waits up to 1 second for the WebView and asks the page to
            // measure the grid; any failure falls back to the computed geometry.
            if (isOpen && geometry.mode == "takeover") {
                val widthDp = with(density) { displaySizePx.width.toDp() }.value
                val heightDp = with(density) { displaySizePx.height.toDp() }.value
                coroutineScope.launch {
                    val webView = awaitWebView(holder, 1_000L)
                    val measured = webView?.let { measureAttachGeometry(it, widthDp, heightDp, attachFontSize) }
                    open(measured?.first ?: geometry.cols, measured?.second ?: geometry.rows)
                }
            } else {
                // Other attaches prefer the holder's last known cols and rows when it has them, so
                // a reattach keeps the previous grid.
                val lastKnownGeometry = holder.lastKnownGeometry
                open(
                    lastKnownGeometry?.first ?: geometry.cols,
                    lastKnownGeometry?.second ?: geometry.rows,
                )
            }
        }
        // Detach only this run's mirror, and clear holder.client only if it is still that mirror,
        // leaving any client another run installed.
        onDispose {
            mirrorClient?.detach()
            if (holder.client === mirrorClient) {
                holder.client = null
            }
            // Keystrokes are dropped until the next open installs a sender.
            bridge.sendBytes = {}
        }
    }
    // On every measured size change the page refits once after the pending layout pass and again
    // 320 ms later, once the viewport has settled.
    LaunchedEffect(displaySizePx) {
        if (displaySizePx != IntSize.Zero) {
            val webView = holder.webView
            webView?.post {
                webView.evaluateJavascript("window.__refit && window.__refit('local-viewport');", null)
            }
            webView?.postDelayed({
                try {
                    webView.evaluateJavascript("window.__refit && window.__refit('local-viewport-settle');", null)
                } catch (e: Exception) {
                }
            }, 320L)
        }
    }
    // Read during composition, so the effect below restarts each time keyboard visibility flips.
    val imeVisible = WindowInsets.isImeVisible
    LaunchedEffect(imeVisible) {
        // Only on hide: refit and snap to the bottom at once and again after 320 ms; the height
        // change on show is handled by the IME target effect.
        if (!imeVisible) {
            holder.webView?.post {
                holder.webView?.evaluateJavascript(
                    "window.__refit && window.__refit(); window.__snapToBottom && window.__snapToBottom();",
                    null,
                )
            }
            val webView = holder.webView
            webView?.postDelayed({
                try {
                    webView.evaluateJavascript(
                        "window.__refit && window.__refit(); window.__snapToBottom && window.__snapToBottom();",
                        null,
                    )
                } catch (e: Exception) {
                }
            }, 320L)
        }
    }
    // A pending flush is cancelled first, so the batcher's answer decides alone what happens to
    // queued output on this transition.
    LaunchedEffect(foreground) {
        holder.outputFlushRunnable?.let { holder.webView?.removeCallbacks(it) }
        holder.outputFlushRunnable = null
        // SCHEDULE posts a new flush; RESEED bumps the nonce so a fresh attach replaces the
        // buffered stream; other actions do nothing.
        when (holder.outputBatcher.setForeground(foreground)) {
            TerminalOutputBatcher.Action.SCHEDULE -> scheduleTerminalOutputFlush(holder)
            TerminalOutputBatcher.Action.RESEED -> outputReseedNonce++
            else -> Unit
        }
        // Going to the background ends here; only the return refits.
        if (!foreground) return@LaunchedEffect
        // Let the returning layout settle before refitting.
        delay(RealTerminalForegroundRefitSettleMs)
        val webView = holder.webView
        if (webView != null) {
            try {
                webView.evaluateJavascript(
                    "window.__refit && window.__refit(); window.__snapToBottom && window.__snapToBottom();",
                    null,
                )
            } catch (e: Exception) {
            }
        }
    }
    val imeTargetBottomPx = WindowInsets.imeAnimationTarget.getBottom(density)
    val navBottomPx = WindowInsets.navigationBars.getBottom(density)
    // Remembers the last effective IME height so each run knows how much of the current measured
    // height the keyboard already took.
    var prevImeEffPx by remember(paneId) { mutableStateOf(0) }
    // Resize the PTY to the height the pane will have once the IME animation ends,
    // counting only the part of the IME that covers more than the navigation bar.
    LaunchedEffect(imeTargetBottomPx) {
        // Example: target 900 px, navigation bar 126 px, effective 774; with prev 0 and height
        // 2000 px at density 2.625, (2000 + 0 − 774) / 2.625 gives 467 dp.
        val imeEffPx = (imeTargetBottomPx - navBottomPx).coerceAtLeast(0)
        val prev = prevImeEffPx
        prevImeEffPx = imeEffPx
        // prev is stored before this check, so the next run compares against the latest value even
        // when this one returns early.
        if (imeEffPx == prev) return@LaunchedEffect
        val h = displaySizePx.height
        if (h <= 0) return@LaunchedEffect
        val targetHeightDp = ((h + prev - imeEffPx) / density.density).toInt()
        // Heights under 100 dp are not sent to the page.
        if (targetHeightDp < 100) return@LaunchedEffect
        holder.webView?.evaluateJavascript(
            "window.__ptySyncForHeight && window.__ptySyncForHeight($targetHeightDp);",
            null,
        )
    }
    // Showing or hiding controls resizes the PTY to the currently measured height, then refits and
    // snaps to the bottom.
    LaunchedEffect(controlsVisible) {
        val h = displaySizePx.height
        if (h <= 0) return@LaunchedEffect
        val heightDp = (h / density.density).toInt()
        if (heightDp < 100) return@LaunchedEffect
        holder.webView?.post {
            holder.webView?.evaluateJavascript(
                "window.__ptySyncForHeight && window.__ptySyncForHeight($heightDp);" +
                    "window.__refit && window.__refit();window.__snapToBottom && window.__snapToBottom();",
                null,
            )
        }
    }
    // onSizeChanged feeds displaySizePx, which gates attach and triggers the viewport refits and
    // PTY height syncs above.
    Box(
        modifier = modifier.onSizeChanged { displaySizePx = it },
        contentAlignment = Alignment.TopStart,
    ) {
    // Without a client no WebView is created; only a connection hint is shown.
    if (client == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = stringResource(R.string.term_real_terminal_connection),
                modifier = Modifier.padding(TermioSpacing.xl),
                style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            )
        }
    } else {
    // The factory runs once per view; the WebView it builds is stored in the holder for every
    // script call and flush.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            val wv = WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // Wallpaper mode keeps the WebView transparent; otherwise it uses the terminal background.
                setBackgroundColor(
                    if (wallpaperMode) android.graphics.Color.TRANSPARENT else android.graphics.Color.parseColor("#0A0E14"),
                )
                // A custom client keeps page navigation inside this WebView; external links go
                // through the interface callback instead.
                webViewClient = object : WebViewClient() {}
                // The WebView never takes focus, so it does not pull the keyboard; typed bytes
                // reach the mirror through the bridge.
                isFocusable = false
                isFocusableInTouchMode = false
                // Keep parent scroll containers from intercepting gestures that start on the terminal.
                setOnTouchListener { view, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        // Returning false afterwards still lets the WebView handle the event.
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    false
                }
                // JavaScript and DOM storage for the terminal page; zoom and wide viewport off so
                // the page scale stays fixed for font measurement.
                with(settings) {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    setSupportZoom(false); builtInZoomControls = false; displayZoomControls = false
                    useWideViewPort = false; loadWithOverviewMode = false
                    allowFileAccess = true; allowContentAccess = false
                }
                // Callbacks are positional. Those touching Compose state or the Android UI are
                // posted to the view's thread, since page calls into the interface arrive off the
                // main thread; the rest call holder.client directly.
                addJavascriptInterface(
                    AndroidTerminal(
                        { post { pageLoaded = true } },
                        { url ->
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                post { openUrlInBrowser(ctx, url) }
                            }
                        },
                        { enabled -> post { copyMode = enabled } },
                        { holder.client?.reattach() },
                        { holder.client?.sendHistoryMore() },
                        { cols, rows, source ->
                            TerminalGeometryDiagnostics.record(
                                context,
                                "resize",
                                "source=$source cols=$cols rows=$rows displaySizePx=" +
                                    "${displaySizePx.width}x${displaySizePx.height}",
                            )
                            // The page's own fit result becomes the PTY size on the relay.
                            holder.client?.sendResize(cols, rows)
                        },
                        { source, cols, rows, fontPx, viewportWidth, viewportHeight ->
                            TerminalGeometryDiagnostics.record(
                                context,
                                "fit",
                                "source=$source cols=$cols rows=$rows fontPx=$fontPx viewportCssPx=" +
                                    "${viewportWidth}x$viewportHeight fixedFont=$fixedFontSize",
                            )
                        },
                        { data -> holder.client?.sendInput(data.toByteArray(Charsets.UTF_8)) },
                        { fullscreen -> post { onToggleFullscreen(fullscreen) } },
                        { line -> ApplyTapFile.log(ctx, line) },
                        { payload -> holder.client?.sendContentParity(payload) },
                        {
                            // When completing the latency sample yields a payload, it is sent over
                            // the current mirror.
                            holder.openLatency?.complete()?.let { payload ->
                                holder.client?.sendOpenLatency(payload)
                            }
                        },
                        { json -> holder.client?.sendRenderAnomaly(json) },
                    ),
                    "AndroidTerminal",
                )
                // Stored before loading so awaitWebView can return while the page is still
                // starting.
                holder.webView = this
                loadUrl("file:///android_asset/xterm/terminal.html")
            }
            wv
        },
    )
    // Copy mode is switched on by the page through the interface callback; these pills overlay the
    // terminal at the bottom left.
    if (copyMode) {
        val clipboard = LocalClipboardManager.current
        val dragToSelectMsg = stringResource(R.string.term_drag_to_select)
        val copiedMsg = stringResource(R.string.term_copied)
        // A temporary label for the copy pill, cleared after 1.5 seconds.
        var copyFlash by remember { mutableStateOf<String?>(null) }
        LaunchedEffect(copyFlash) {
            if (copyFlash != null) { delay(1500L); copyFlash = null }
        }
        Row(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = TermioSpacing.md, bottom = TermioSpacing.md),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        ) {
            // Asks the page to leave copy mode; the page reports back through the interface, which
            // sets copyMode false.
            RealTermPill(
                text = stringResource(R.string.term_live),
                color = TermioTokens.statusOk,
                testTag = "real-terminal-copy-exit",
                onClick = { holder.webView?.evaluateJavascript("window.__setCopyMode && window.__setCopyMode(false);", null) },
            )
            // The selection comes back JSON-encoded from the page and is decoded before use.
            RealTermPill(
                text = copyFlash ?: stringResource(R.string.term_copy),
                color = TermioTokens.accent,
                testTag = "real-terminal-copy-button",
                onClick = {
                    holder.webView?.evaluateJavascript("window.__termGetSelection ? window.__termGetSelection() : ''") { raw ->
                        val sel = decodeJsStringResult(raw)
                        // An empty or missing selection shows a hint to drag instead of copying
                        // nothing.
                        if (sel.isNullOrEmpty()) {
                            copyFlash = dragToSelectMsg
                        } else {
                            clipboard.setText(AnnotatedString(sel))
                            copyFlash = copiedMsg
                        }
                    }
                },
            )
        }
    }
    }
    // Drawn over both the placeholder and the terminal.
    TakeoverChromeOverlay(
        takeoverModel,
        displacementCooldownUntilMs,
        {
            // The model decides whether the tap reclaims; a reclaim follows the same flags, echo
            // window and restart path as typing while displaced.
            val (model, reclaim) = takeoverModel.takeOverTapped(displacementCooldownActive)
            takeoverModel = model
            if (reclaim) {
                holder.pendingDeliberateReclaim = true
                holder.reclaimInFlightUntilMs = System.currentTimeMillis() + 3000
                if (displaced) {
                    displaced = false
                } else {
                    outputReseedNonce++
                }
            }
        },
        { takeoverModel = takeoverModel.copy(dialogDismissed = true) },
    )
    }
}

/**
 * A small pill with a colored status dot and label, tappable and tagged for tests.
 */
@Composable
private fun RealTermPill(text: String, color: Color, testTag: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.65f))
            .clickable(onClick = onClick)
            .testTagId(testTag)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(
            text = text,
            style = TermioType.caption.copy(
                color = Color.White.copy(alpha = 0.9f),
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/// Decodes a JSON-encoded `WebView.evaluateJavascript` result back into a String,
/// or null when the result is missing, `"null"`, not a string, or not valid JSON.
private fun decodeJsStringResult(result: String?): String? {
    // The result is JSON text: "\"ab\"" decodes to ab, while a number or object fails the cast and
    // gives null.
    if (result == null || result == "null") return null
    return runCatching { JSONTokener(result).nextValue() as? String }.getOrNull()
}

/**
 * Example: a preview with size 12 attaches at 16; a fill-screen or fixed-font attach with 12 stays
 * 12, and with 7 rises to 9.
 */
fun realTerminalAttachFontSize(fillScreen: Boolean, userFontSize: Float, fixedFontSize: Boolean = false): Float =
    if (!fillScreen && !fixedFontSize) {
        userFontSize.coerceAtLeast(READABLE_MIN_FONT)
    } else {
        userFontSize.coerceAtLeast(PAGE_HARD_MIN_FONT)
    }

private fun emitTerminalOutput(holder: RealTerminalHolder, data: ByteArray) {
    // Base64 without line wrapping turns any bytes into one line that fits inside the
    // single-quoted script literal.
    val encoded = Base64.encodeToString(data, Base64.NO_WRAP)
    holder.webView?.evaluateJavascript("window.__termWrite && window.__termWrite('$encoded');", null)
}

/**
 * Cancels any pending flush; in the background it returns, leaving data queued in the batcher,
 * otherwise it writes whatever drain returns.
 */
internal fun flushTerminalOutput(holder: RealTerminalHolder) {
    holder.outputFlushRunnable?.let { holder.webView?.removeCallbacks(it) }
    holder.outputFlushRunnable = null
    if (!holder.outputBatcher.isForeground) return
    holder.outputBatcher.drain()?.let { emitTerminalOutput(holder, it) }
}

/**
 * Replaces any pending flush, so bursts of output collapse into one write about 16 ms after the
 * latest schedule.
 */
private fun scheduleTerminalOutputFlush(holder: RealTerminalHolder) {
    holder.outputFlushRunnable?.let { holder.webView?.removeCallbacks(it) }
    val runnable = Runnable { flushTerminalOutput(holder) }
    holder.outputFlushRunnable = runnable
    holder.webView?.postDelayed(runnable, 16L)
}

/**
 * The batcher's action decides the path; NONE and RESEED here only leave data queued.
 */
internal fun enqueueTerminalOutput(holder: RealTerminalHolder, data: ByteArray) {
    when (holder.outputBatcher.enqueue(data)) {
        TerminalOutputBatcher.Action.NONE, TerminalOutputBatcher.Action.RESEED -> Unit
        TerminalOutputBatcher.Action.SCHEDULE -> scheduleTerminalOutputFlush(holder)
        TerminalOutputBatcher.Action.FLUSH_THEN_SCHEDULE -> {
            flushTerminalOutput(holder)
            // Large chunks are written straight through instead of being batched.
            if (data.size > 256 * 1024) {
                emitTerminalOutput(holder, data)
            } else {
                holder.outputBatcher.enqueueAfterFlush(data)
                scheduleTerminalOutputFlush(holder)
            }
        }
    }
}

/**
 * Suspends until the page returns the script's JSON-encoded value; the isActive check skips
 * resuming a continuation already cancelled by a timeout.
 */
private suspend fun WebView.evalJs(script: String): String? = suspendCancellableCoroutine { cont ->
    evaluateJavascript(script) { value ->
        if (cont.isActive) {
            cont.resume(value)
        }
    }
}

/**
 * Polls every 10 ms up to the timeout, then returns whatever the holder has, possibly null.
 */
internal suspend fun awaitWebView(holder: RealTerminalHolder, timeoutMs: Long): WebView? {
    withTimeoutOrNull(timeoutMs) {
        while (holder.webView == null) {
            delay(10L)
        }
    }
    return holder.webView
}

/**
 * Returns null when the page's metrics flag is not "true" within 250 ms, or when either count is
 * not a number or not positive. Page results "80" and "24" give 80 to 24; "0" for either gives
 * null.
 */
internal suspend fun measureAttachGeometry(
    webView: WebView,
    widthDp: Float,
    heightDp: Float,
    fontPx: Float,
): Pair<Int, Int>? {
    // Wait briefly for the page to report that its font metrics are ready.
    withTimeoutOrNull(250L) {
        while (webView.evalJs("window.__metricsSettledFlag === true") != "true") {
            delay(10L)
        }
    } ?: return null
    val cols = webView.evalJs(
        "(window.__measureAttachGeometry ? window.__measureAttachGeometry($widthDp, $heightDp, $fontPx).cols : 0)",
    )
    val rows = webView.evalJs(
        "(window.__measureAttachGeometry ? window.__measureAttachGeometry($widthDp, $heightDp, $fontPx).rows : 0)",
    )
    val colCount = cols?.toIntOrNull() ?: return null
    val rowCount = rows?.toIntOrNull() ?: return null
    return if (colCount > 0 && rowCount > 0) colCount to rowCount else null
}

/**
 * Turns the named callbacks into the positional arguments the listener class takes, with no-op
 * defaults for unused ones.
 */
private fun wsListener(
    holder: RealTerminalHolder,
    fontSize: Float,
    fixedFontSize: Boolean,
    wallpaperMode: Boolean,
    historyLimit: Int,
    scrollSensitivity: Float,
    onDisplaced: (String) -> Unit = {},
    onAuthoritativeControl: () -> Unit = {},
    onTakeoverAvailable: () -> Unit = {},
    onNotice: (TerminalProtocol.NoticePayload) -> Unit = {},
    onReadOnlyNotice: () -> Unit = {},
    setState: (RealTermState) -> Unit,
): TerminalMirrorClient.Listener = TerminalWsListener(
    holder,
    fontSize,
    wallpaperMode,
    fixedFontSize,
    historyLimit,
    scrollSensitivity,
    setState,
    onAuthoritativeControl,
    onNotice,
    onReadOnlyNotice,
    onTakeoverAvailable,
    onDisplaced,
)

/**
 * A non-fill attach needs only a loaded page; a fill attach also needs a measured size and either
 * the foreground or a media-pick hold. For example, loaded, fill, in the background with no hold
 * gives false.
 */
fun realTerminalAttachActive(
    pageLoaded: Boolean,
    fillScreen: Boolean,
    foreground: Boolean,
    sizeMeasured: Boolean,
    mediaPickHold: Boolean = false,
): Boolean = pageLoaded && (!fillScreen || sizeMeasured) && (foreground || mediaPickHold || !fillScreen)
