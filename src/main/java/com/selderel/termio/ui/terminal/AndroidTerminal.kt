package com.selderel.termio.ui.terminal

import android.webkit.JavascriptInterface

/**
 * JavaScript bridge for the terminal WebView. Each method forwards the page's call to the
 * matching callback.
 */
class AndroidTerminal(
    private val onPageLoaded: () -> Unit,
    private val onOpenUrl: (String) -> Unit = {},
    private val onCopyModeChanged: (Boolean) -> Unit = {},
    private val onWidthGrow: () -> Unit = {},
    /** Fired when the WebView asks for older history. */
    private val onRequestOlderHistory: () -> Unit = {},
    /** Fired with the WebView's terminal columns, rows and the source of the change. */
    private val onViewportRowsChanged: (Int, Int, String) -> Unit = { _, _, _ -> },
    private val onGeometryDecisionCallback: (String, Int, Int, Int, Int, Int) -> Unit = { _, _, _, _, _, _ -> },
    private val onInput: (String) -> Unit = {},
    private val onCursorKeyModeChanged: (Boolean) -> Unit = {},
    /** Tap-to-apply diagnostic line from the WebView. */
    private val onApplyTap: (String) -> Unit = {},
    /** Content parity payload from the WebView. */
    private val onContentParity: (String) -> Unit = {},
    private val onFirstReadableFrame: () -> Unit = {},
    private val onRenderAnomaly: (String) -> Unit = {},
) {
    // Without this annotation the WebView does not expose a method to page JavaScript. appBuild
    // hands the page a fixed build string.
    @JavascriptInterface
    fun appBuild(): String = "0.1.195(221)"
    // The WebView calls these on its own bridge thread, not the main thread, so callbacks that
    // touch UI must switch threads themselves.
    @JavascriptInterface fun onPageLoaded() = onPageLoaded.invoke()
    @JavascriptInterface fun openUrl(url: String) = onOpenUrl.invoke(url)
    @JavascriptInterface fun onCopyMode(active: Boolean) = onCopyModeChanged.invoke(active)
    @JavascriptInterface fun onCursorKeyMode(active: Boolean) = onCursorKeyModeChanged.invoke(active)
    @JavascriptInterface fun onWidthGrow() = onWidthGrow.invoke()
    @JavascriptInterface fun requestOlderHistory() = onRequestOlderHistory.invoke()
    @JavascriptInterface
    fun onViewportRows(cols: Int, rows: Int, source: String) =
        onViewportRowsChanged.invoke(cols, rows, source)
    // All six values are forwarded in the order the page passes them.
    @JavascriptInterface
    fun onGeometryDecision(source: String, cols: Int, rows: Int, fontPx: Int, viewportWidth: Int, viewportHeight: Int) =
        onGeometryDecisionCallback.invoke(source, cols, rows, fontPx, viewportWidth, viewportHeight)
    @JavascriptInterface fun onInput(data: String) = onInput.invoke(data)
    @JavascriptInterface fun onApplyTap(line: String) = onApplyTap.invoke(line)
    @JavascriptInterface
    fun onContentParity(payload: String) = onContentParity.invoke(payload)
    @JavascriptInterface
    fun onFirstReadableFrame() = onFirstReadableFrame.invoke()
    // The JSON string is forwarded unparsed.
    @JavascriptInterface
    fun onRenderAnomaly(json: String) = onRenderAnomaly.invoke(json)
    // Intentionally a no-op.
    @JavascriptInterface fun onReady(cols: Int, rows: Int) { }
}
