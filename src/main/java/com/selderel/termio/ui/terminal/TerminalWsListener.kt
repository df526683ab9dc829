package com.selderel.termio.ui.terminal

import android.util.Base64
import android.webkit.WebView
import org.json.JSONObject

import com.selderel.termio.network.RelayError
import com.selderel.termio.terminal.TerminalMirrorClient
import com.selderel.termio.terminal.TerminalProtocol

/**
 * The [TerminalMirrorClient.Listener] that drives the terminal WebView and the surface
 * state from mirror-client callbacks. Callbacks arrive off the main thread, so every
 * page or state update is posted to the WebView.
 */
internal class TerminalWsListener(
    private val holder: RealTerminalHolder,
    private val fontSize: Float,
    private val wallpaperMode: Boolean,
    private val fixedFontSize: Boolean,
    private val historyLimit: Int,
    private val scrollSensitivity: Float,
    private val setState: (RealTermState) -> Unit,
    private val onAuthoritativeControl: () -> Unit,
    private val onNoticePayload: (TerminalProtocol.NoticePayload) -> Unit,
    private val onReadOnlyNotice: () -> Unit,
    private val onTakeoverAvailable: () -> Unit,
    private val onDisplaced: (String) -> Unit,
) : TerminalMirrorClient.Listener {
    /**
     * Reads holder.daemonReadOnly when called, so callers run it inside a posted block after
     * updating the flag. The `&&` guard makes it a no-op if the page hasn't defined the hook yet.
     */
    private fun pushDaemonReadOnlyToPage() {
        holder.webView?.evaluateJavascript(
            "window.__setDaemonReadOnly && window.__setDaemonReadOnly(${holder.daemonReadOnly});",
            null,
        )
    }

    override fun onReady(payload: TerminalProtocol.ReadyPayload) {
        // Stored right away on the callback thread, before the post, unlike the other holder
        // fields, which are changed on the main thread.
        holder.lastKnownGeometry = payload.cols to payload.rows
        holder.webView?.post {
            // A fresh connection: re-derive the daemon read-only state from the `ready`
            // frame and re-arm the one-shot read-only notice.
            holder.daemonReadOnly = payload.daemonMode == "mirror"
            holder.readOnlyNoticeShown = false
            // Drop any pending flush and reset the batcher so output queued for the previous
            // connection is never written into the re-initialised page. The foreground flag
            // carries over.
            holder.outputFlushRunnable?.let { holder.webView?.removeCallbacks(it) }
            holder.outputFlushRunnable = null
            holder.outputBatcher.reset(foreground = holder.outputBatcher.isForeground)
            holder.webView?.evaluateJavascript(
                "window.__termInit && window.__termInit(" +
                    "${payload.cols}, ${payload.rows}, ${fontSize.toInt()}, $wallpaperMode, ${JSONObject.quote(payload.mode)}, $fixedFontSize, $historyLimit" +
                    // Unused positional options are passed as undefined.
                    ", undefined, undefined, undefined, $scrollSensitivity" +
                    ");",
                null,
            )
            // Push this connection's daemon read-only state to the freshly initialised page.
            pushDaemonReadOnlyToPage()
            // Arm the first-readable-frame marker on the fresh page while open latency
            // is being measured.
            if (holder.openLatency != null) {
                holder.webView?.evaluateJavascript("window.__armFirstReadableFrame && window.__armFirstReadableFrame();", null)
            }
            setState(RealTermState.Ready(payload.cols, payload.rows, payload.mode))
        }
    }

    override fun onOutput(data: ByteArray) {
        // The latency sample is taken on the reader thread as bytes arrive, so it does not include
        // the post delay.
        holder.openLatency?.received()
        holder.webView?.post { enqueueTerminalOutput(holder, data) }
    }

    override fun onPongMode(mode: String) {
        // Server-confirmed echo of our `mode` change — authoritative correction.
        // post{}: we're called from the WebSocket reader thread; WebView is not thread-safe.
        holder.webView?.post {
            flushTerminalOutput(holder)
            // JSONObject.quote emits a double-quoted, escaped literal, so any mode string is one
            // JS argument.
            holder.webView?.evaluateJavascript("window.__reconcileMode && window.__reconcileMode(${JSONObject.quote(mode)});", null)
            // Re-apply the daemon read-only state to the page after reconciling the mode;
            // `__setDaemonReadOnly` is idempotent.
            pushDaemonReadOnlyToPage()
            // Only a mode that grants control, while the daemon is not holding us
            // read-only, counts as authoritative control.
            if (modeGrantsControl(mode) && !holder.daemonReadOnly) onAuthoritativeControl()
        }
    }

    // Fold the daemon-reported mode into the daemonReadOnly flag: true only when the
    // daemon keeps us read-only (`mirror`). Deliberately does NOT show the read-only
    // notice (onReadOnlyNotice); that is left to onNotice.
    override fun onDaemonMode(mode: String) {
        holder.webView?.post {
            // Any mode other than "mirror" clears read-only. The page isn't told here; it picks
            // this up at the next push from ready, pong or notice.
            holder.daemonReadOnly = mode == "mirror"
            // Leaving read-only re-arms the one-shot read-only notice.
            if (!holder.daemonReadOnly) holder.readOnlyNoticeShown = false
        }
    }

    override fun onNotice(payload: TerminalProtocol.NoticePayload) {
        // Forwarded on the calling thread without posting; notices that aren't read-only stop
        // after this.
        onNoticePayload(payload)
        if (!payload.isReadOnly) return
        holder.webView?.post {
            holder.daemonReadOnly = true
            // Push read-only to the live page (the daemon may have sent the notice
            // without a preceding change to mirror).
            pushDaemonReadOnlyToPage()
            // The read-only notice is shown once until re-armed.
            if (!holder.readOnlyNoticeShown) {
                holder.readOnlyNoticeShown = true
                onReadOnlyNotice()
            }
        }
    }

    override fun onMouseMode(enabled: Boolean) {
        holder.webView?.post {
            holder.webView?.evaluateJavascript("window.__setMouseMode && window.__setMouseMode($enabled);", null)
        }
    }

    override fun onHistory(data: ByteArray) {
        // Encoded before posting, off the main thread. NO_WRAP output has no quotes or line
        // breaks, so it fits inside the single-quoted JS string.
        val b64 = Base64.encodeToString(data, Base64.NO_WRAP)
        holder.webView?.post {
            flushTerminalOutput(holder)
            holder.webView?.evaluateJavascript("window.__termHistoryChunk && window.__termHistoryChunk('$b64');", null)
        }
    }

    override fun onHistoryEnd() {
        holder.webView?.post {
            flushTerminalOutput(holder)
            holder.webView?.evaluateJavascript("window.__termHistoryEnd && window.__termHistoryEnd();", null)
        }
    }

    override fun onHistoryOlder(data: ByteArray) {
        val b64 = Base64.encodeToString(data, Base64.NO_WRAP)
        holder.webView?.post {
            // Ordering barrier: drain live output still queued in the outputBatcher into
            // the page FIRST, so it is written before the older chunk — mirrors
            // onHistory/onHistoryEnd.
            flushTerminalOutput(holder)
            holder.webView?.evaluateJavascript("window.__termOlderChunk && window.__termOlderChunk('$b64');", null)
        }
    }

    override fun onHistoryOlderEnd(atTop: Boolean, lines: Int) {
        holder.webView?.post {
            flushTerminalOutput(holder)
            holder.webView?.evaluateJavascript("window.__termOlderEnd && window.__termOlderEnd($atTop, $lines);", null)
        }
    }

    override fun onExit(payload: TerminalProtocol.ExitPayload) {
        // A null reason becomes "session ended", which falls through to the Ended branch.
        val reason = payload.reason ?: "session ended"
        when (reason) {
            // The pane can be taken over — offer a "Take over" rather than ending.
            "takeover_available" -> holder.webView?.post { onTakeoverAvailable() }
            // Another device took control — NOT a session end. Surface the displaced
            // path instead of a "Session ended" state.
            "displaced_by_other_device", "displaced_by_open", "displaced_input_idle" ->
                holder.webView?.post { onDisplaced(reason) }
            else -> holder.webView?.post { setState(RealTermState.Ended(reason)) }
        }
    }

    override fun onError(message: String) {
        holder.webView?.post { setState(RealTermState.Failed(message)) }
    }

    override fun onPaywallRequired(body: RelayError.PaywallRequired) {
        holder.webView?.post { setState(RealTermState.PaywallRequired(body)) }
    }

    override fun onGeometry(cols: Int, rows: Int) {
        holder.webView?.post {
            // Flush first so queued output is written at the old geometry before the resize.
            flushTerminalOutput(holder)
            holder.webView?.evaluateJavascript(
                "window.__termResize && window.__termResize($cols, $rows);",
                null,
            )
            // The daemon's own post-resize geometry, reported as a takeover-mode Ready state.
            setState(RealTermState.Ready(cols, rows, "takeover"))
        }
    }

    override fun onReconnecting(attempt: Int, delayMs: Long) {
        holder.webView?.post { setState(RealTermState.Reconnecting(attempt)) }
    }
}
