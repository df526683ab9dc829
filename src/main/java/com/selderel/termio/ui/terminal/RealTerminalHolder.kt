/*
 * Keeps one terminal's live state in a mutable holder: the mirror client and its WebView, attach
 * and reclaim bookkeeping, last known geometry, open latency and batched output.
 */
package com.selderel.termio.ui.terminal

import android.webkit.WebView

import com.selderel.termio.terminal.TerminalMirrorClient

import kotlin.Pair

internal class RealTerminalHolder {
    @Volatile var client: TerminalMirrorClient? = null
    @Volatile var webView: WebView? = null
    @Volatile var attachGeneration: Int = 0
    @Volatile var hasAttachedOnce: Boolean = false
    @Volatile var pendingDeliberateReclaim: Boolean = false
    @Volatile var reclaimInFlightUntilMs: Long = 0L
    @Volatile var lastKnownGeometry: Pair<Int, Int>? = null
    @Volatile var openLatency: TerminalOpenLatencySample? = null
    var latencyAttachCount: Int = 0
    var daemonReadOnly: Boolean = false
    var readOnlyNoticeShown: Boolean = false
    val outputBatcher = TerminalOutputBatcher(true)
    // Cancellable handle to this terminal's currently-scheduled batch flush.
    var outputFlushRunnable: java.lang.Runnable? = null
}
