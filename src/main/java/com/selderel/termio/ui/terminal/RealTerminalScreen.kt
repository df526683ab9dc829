package com.selderel.termio.ui.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.network.RelayClient
import com.selderel.termio.ui.composer.ComposerView
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.termioTopBarInsets
import kotlinx.coroutines.launch

/**
 * Real-terminal screen — a standalone full-screen surface wrapping
 * [RealTerminalSurface].
 *
 * # Chrome
 *
 * A compact status bar sits above the terminal: back button, title,
 * connection dot + word, and (when a client is available) a Fill/Auto
 * toggle forwarded to the surface. Below the terminal sits the prompt
 * composer when a client is available.
 */
@Composable
fun RealTerminalScreen(
    /** Relay client. Null while not available — the status bar and
     *  terminal surface still render, but the fill toggle and the
     *  composer are hidden. */
    client: RelayClient?,
    /** Pane id, shown in the header. */
    paneId: String,
    /** Which daemon owns the pane. */
    daemonId: Int?,
    /** Persisted terminal font size, forwarded to the surface. */
    terminalFontSize: Float,
    /** Forwarded to [RealTerminalSurface]. */
    terminalFixedFontSize: Boolean = false,
    /** Shell scrollback depth to ask for on attach, forwarded to the
     *  surface. */
    terminalHistoryLimit: Int = 500,
    /** Which agent's session this is, for the composer. */
    agentKind: CrewAgentKind = CrewAgentKind.CLAUDE,
    /** Dismisses this screen; also wired to the header back arrow. */
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on paneId, so switching panes starts the new one at Connecting and discards the old
    // draft text, attachments and sending flag.
    var state by remember(paneId) { mutableStateOf<RealTermState>(RealTermState.Connecting) }
    var composerText by remember(paneId) { mutableStateOf("") }
    var attachments by remember(paneId) { mutableStateOf<List<ByteArray>>(emptyList()) }
    var isSending by remember(paneId) { mutableStateOf(false) }
    // Fill/Auto toggle, forwarded to the surface.
    var fillScreen by remember(paneId) { mutableStateOf(false) }

    GlassBackground {
        // imePadding shrinks the whole column when the keyboard opens, so the composer stays above
        // it and the surface gives up the height.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(TermioTokens.bgBase)
                .imePadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Compact status bar.
                Row(
                    modifier = Modifier
                        .termioTopBarInsets()
                        .fillMaxWidth()
                        .padding(
                            start = 4.dp,
                            end = TermioSpacing.sm,
                            top = TermioSpacing.xs,
                            bottom = TermioSpacing.xs,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.size(36.dp),
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_back),
                            contentDescription = "Back",
                            modifier = Modifier.size(22.dp),
                            tint = TermioTokens.fgPrimary,
                        )
                    }
                    // The weight lets the title take only the spare width and ellipsize, so the
                    // dot, status word and toggle are never pushed off the row.
                    Text(
                        text = "Real terminal · $paneId",
                        modifier = Modifier.weight(1f).padding(start = TermioSpacing.xs),
                        style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Box(
                        modifier = Modifier
                            .padding(horizontal = TermioSpacing.xs)
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(statusDotColor(state)),
                    )
                    Text(
                        text = statusWord(state),
                        style = TermioType.caption.copy(color = TermioTokens.fgSecondary),
                        maxLines = 1,
                    )
                    if (client != null) {
                        // A null here covers Connecting, Reconnecting, Ended and Failed alike;
                        // only a Ready pane whose mode is not "takeover" shows the plain look
                        // while fillScreen is true.
                        val readyState = state as? RealTermState.Ready
                        // The toggle only shows as filled while the pane is
                        // not yet ready or is in "takeover" mode.
                        val showTakeoverChrome =
                            fillScreen && (readyState == null || readyState.mode == "takeover")
                        IconButton(
                            onClick = { fillScreen = !fillScreen },
                            modifier = Modifier.size(40.dp),
                        ) {
                            Icon(
                                imageVector = fillScreenToggleIcon(showTakeoverChrome),
                                contentDescription = fillScreenToggleDescription(showTakeoverChrome),
                                tint = if (showTakeoverChrome) TermioTokens.accent else TermioTokens.fgSecondary,
                            )
                        }
                    }
                }

                // The surface takes all remaining height.
                RealTerminalSurface(
                    client = client,
                    paneId = paneId,
                    daemonId = daemonId,
                    userFontSize = terminalFontSize,
                    fixedFontSize = terminalFixedFontSize,
                    historyLimit = terminalHistoryLimit,
                    fillScreen = fillScreen,
                    onState = { state = it },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )

                // Prompt composer. Cancel asks the daemon to stop the
                // current run.
                if (client != null) {
                    ComposerView(
                        text = composerText,
                        onTextChange = { composerText = it },
                        attachments = attachments,
                        onAttachmentsChange = { attachments = it },
                        isSending = isSending,
                        onSend = { text, images ->
                            composerText = ""
                            attachments = emptyList()
                            scope.launch {
                                // The draft and attachments were already cleared before this
                                // coroutine starts; a failed send puts them back if still empty.
                                isSending = true
                                try {
                                    if (images.isEmpty()) {
                                        // Text-only sends skip the upload path entirely.
                                        client.send(paneId, text, daemonId = daemonId)
                                    } else {
                                        // The type list is built one entry per image so both lists
                                        // have equal length; three images give three "image/jpeg"
                                        // entries whatever the bytes are.
                                        client.uploadImages(paneId, images, images.map { "image/jpeg" }, text, daemonId = daemonId)
                                    }
                                } catch (_: Exception) {
                                    // Restore the message so it is not lost; the sending flag is
                                    // reset below.
                                    if (composerText.isEmpty()) composerText = text
                                    if (attachments.isEmpty()) attachments = images
                                } finally {
                                    // Runs on success, failure or cancellation, so the composer
                                    // never stays stuck in the sending state.
                                    isSending = false
                                }
                            }
                        },
                        onStop = {
                            scope.launch {
                                // Failures are dropped without feedback; the run may keep going if
                                // the stop request fails.
                                runCatching { client.stopAgent(paneId) }
                            }
                        },
                        agentKind = agentKind,
                        onSendKeys = { keys ->
                            scope.launch {
                                // Same as cancel: a failed key send is silently dropped.
                                runCatching { client.sendKey(paneId, keys) }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * "takeover" mode reads as "fill", matching the filled toggle; every other ready mode reads as
 * "live". The when has no else branch, so a new RealTermState subtype must be added here and in
 * statusDotColor before it compiles.
 */
@Composable
private fun statusWord(state: RealTermState): String = when (state) {
    is RealTermState.Connecting -> "connecting"
    is RealTermState.Ready -> if (state.mode == "takeover") "fill" else "live"
    is RealTermState.Reconnecting -> "reconnecting"
    is RealTermState.Ended -> "ended"
    is RealTermState.Failed -> "failed"
    is RealTermState.PaywallRequired -> "paywall"
}

/**
 * Color-only status signal for the header's dot indicator.
 */
@Composable
private fun statusDotColor(state: RealTermState): Color = when (state) {
    is RealTermState.Ready -> TermioTokens.statusOk
    is RealTermState.Connecting, is RealTermState.Reconnecting -> TermioTokens.statusWarn
    is RealTermState.Failed, is RealTermState.PaywallRequired -> TermioTokens.statusErr
    is RealTermState.Ended -> TermioTokens.fgMuted
}
