package com.selderel.termio.ui.terminal

import androidx.compose.runtime.DisposableEffectResult

import com.selderel.termio.terminal.TerminalMirrorClient

import kotlin.jvm.internal.Ref

/**
 * Detaches the mirror client, cancels a pending output flush and resets the outbound byte sink.
 */
internal class RealTerminalMirrorDisposer(
    private val client: Ref.ObjectRef<TerminalMirrorClient?>,
    private val holder: RealTerminalHolder,
    private val rawInputBridge: RawTerminalInputBridge,
    private val paneId: String,
) : DisposableEffectResult {
    override fun dispose() {
        client.element?.detach()
        // holder.client is cleared only if it is still this client, so a newer attach's client
        // stays in place.
        if (holder.client === client.element) holder.client = null
        holder.outputFlushRunnable?.let { holder.webView?.removeCallbacks(it) }
        holder.outputFlushRunnable = null
        // From here on, outbound input goes to NoOpByteSink rather than to the detached client.
        rawInputBridge.sendBytes = NoOpByteSink
        // End any takeover still active for this pane.
        TakeoverSession.shared.exit(paneId)
    }
}
