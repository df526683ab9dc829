/*
 * Tears down the holder's WebView once and clears the reference.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.runtime.DisposableEffectResult

import com.selderel.termio.util.LeakWatch

/** Releases the native WebView resources when the effect is disposed. */
internal class RealTerminalWebViewDisposer(
    private val holder: RealTerminalHolder,
    private val paneId: String?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null webView skips teardown, so a second dispose only reassigns null.
        holder.webView?.let { wv ->
            wv.loadUrl("about:blank")
            wv.removeJavascriptInterface("AndroidTerminal")
            // destroy comes after unloading and unhooking, as the view can't be used afterward.
            wv.destroy()
            LeakWatch.watch(wv, "RealTerminalSurface WebView for pane=$paneId should be GC-able after destroy()")
        }
        holder.webView = null
    }
}
