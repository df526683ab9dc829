package com.selderel.termio.ui.terminal

import android.content.Context
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.selderel.termio.crash.CrashReporter
import com.selderel.termio.network.RelayClient
import com.selderel.termio.ui.openUrlInBrowser

/**
 * Opens http(s) links in the external browser and treats a lost renderer process as
 * recoverable: reports it, destroys the dead WebView and reattaches the transport.
 */
internal class RealTerminalWebViewClient internal constructor(
    private val ctx: Context,
    private val paneId: String?,
    private val relayClient: RelayClient,
    private val holder: RealTerminalHolder,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        request?.url?.let { uri ->
            if (uri.scheme == "http" || uri.scheme == "https") {
                openUrlInBrowser(ctx, uri.toString())
            }
        }
        // Returning true cancels every navigation inside this WebView. Only http and https links
        // open externally, and other schemes are ignored.
        return true
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // A null detail is counted as not crashed.
        val didCrash = detail?.didCrash() ?: false
        val detailStr = "paneId=$paneId rendererPriorityAtExit=${detail?.rendererPriorityAtExit()}"
        CrashReporter.logBreadcrumb(ctx, "renderProcessGone", "$detailStr didCrash=$didCrash")
        CrashReporter.reportRenderProcessGone(ctx, relayClient, "RealTerminalSurface", didCrash, detailStr)
        // A WebView whose renderer is gone can't be used again: it leaves its parent, is destroyed
        // and the holder lets go of it.
        view?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        holder.webView = null
        holder.client?.reattach()
        // Returning true tells WebView the loss was handled, so the app process is not terminated.
        // The dead view is destroyed and the mirror reattached.
        return true
    }
}
