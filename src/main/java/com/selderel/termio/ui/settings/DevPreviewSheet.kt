/*
 * Shows a web page in a full-screen settings sheet, with a header bar above a WebView and a
 * spinner or error text drawn over the page. Three state values drive the screen: loading and
 * error are set from WebViewClient callbacks and from the update block, while a generation counter
 * is used as a composition key. When the url changes, the update block reloads the existing
 * WebView. When the renderer process dies, the client logs and reports it, destroys the WebView
 * and bumps the counter so that Compose builds a new one.
 */
package com.selderel.termio.ui.settings

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.selderel.termio.R
import com.selderel.termio.crash.CrashReporter
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.designsystem.LocalHazeState

/**
 * Returns the same fixed label for every url, so the breadcrumb and the report below carry that
 * label and not the page address.
 */
fun devPreviewRenderProcessGoneDetail(url: String): String =
    "DevPreviewSheet"

/**
 * JavaScript is switched on in the WebView settings below, so the lint warning for that call is
 * suppressed here.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun DevPreviewSheet(
    url: String,
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The update block resets these when the url changes, bringing back the spinner and clearing
    // any earlier error.
    var isLoading by remember { mutableStateOf(true) }
    // Null means no error; a non-null value is drawn as centered red text over the page area.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Used as the key around the AndroidView, so each increment throws away the old view and runs
    // the factory again.
    var rendererGeneration by remember { mutableStateOf(0) }

    GlassBackground {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val localHaze = LocalHazeState.current
            // zIndex 1 keeps the header drawn above the web content box that follows it in the
            // column.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .zIndex(1f)
                    .then(
                        if (isGlassChromeActive()) {
                            // Uses the glass surface only when glass chrome is active; otherwise
                            // the header gets a plain elevated fill.
                            Modifier.glassSurface(TermioTokens.bgElevated)
                        } else {
                            Modifier.background(TermioTokens.bgElevated)
                        },
                    )
                    .testTagId("dev-preview-header"),
            ) {
                SettingsHeader(title = title, onBack = onBack)
            }
            // Weight 1 gives this box all height left under the header, and clipping keeps the
            // WebView and overlays from drawing outside it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clipToBounds(),
            ) {
                // A new rendererGeneration value gives this block a new identity, so the old
                // AndroidView is disposed and the factory creates a fresh WebView that loads the
                // url.
                key(rendererGeneration) {
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // Wide viewport with overview mode fits desktop-width pages to the
                            // screen; pinch zoom works while the on-screen zoom buttons stay
                            // hidden.
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                useWideViewPort = true
                                loadWithOverviewMode = true
                                builtInZoomControls = true
                                displayZoomControls = false
                            }
                            // Paints an opaque white page background before any content arrives.
                            setBackgroundColor(0xFFFFFFFF.toInt())
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                                    isLoading = false
                                }

                                override fun onReceivedError(
                                    view: WebView?,
                                    request: WebResourceRequest?,
                                    err: WebResourceError?,
                                ) {
                                    // Only main-frame failures count; a failed image or script
                                    // leaves the page up with no error text.
                                    if (request?.isForMainFrame == true) {
                                        isLoading = false
                                        // Falls back to the app's preview-failed string when the
                                        // error or its description is null.
                                        errorMessage = err?.description?.toString()
                                            ?: ctx.getString(R.string.local_servers_preview_failed)
                                    }
                                }

                                // A killed renderer process is handled here instead of crashing the
                                // app: it is logged and reported, then the WebView is replaced.
                                override fun onRenderProcessGone(
                                    view: WebView?,
                                    detail: RenderProcessGoneDetail?,
                                ): Boolean {
                                    // With no view there is nothing to remove or rebuild, so the
                                    // event is still reported as handled but the sheet is left as
                                    // it is.
                                    val wv = view ?: return true
                                    // A null detail counts as didCrash=false.
                                    val didCrash = detail?.didCrash() ?: false
                                    val page = devPreviewRenderProcessGoneDetail(url)
                                    CrashReporter.logBreadcrumb(
                                        wv.context,
                                        "renderProcessGone",
                                        "$page didCrash=$didCrash",
                                    )
                                    CrashReporter.reportRenderProcessGone(
                                        wv.context,
                                        tag = "DevPreviewSheet",
                                        didCrash = didCrash,
                                        detail = page,
                                    )
                                    // The lost WebView is destroyed and a fresh one is created,
                                    // which loads the page again in a new renderer.
                                    (wv.parent as? ViewGroup)?.removeView(wv)
                                    wv.destroy()
                                    isLoading = true
                                    errorMessage = null
                                    // Returning true below tells the system the app handled the
                                    // lost renderer, so the app process is not killed.
                                    rendererGeneration++
                                    return true
                                }
                            }
                            // The tag records which URL this WebView last loaded. The factory runs
                            // once per WebView, so the update block compares against the tag to reload
                            // only when the url really changes.
                            tag = url
                            loadUrl(url)
                            // Draws the WebView into a hardware layer.
                            setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        }.let { webView ->
                            FrameLayout(ctx).apply {
                                clipChildren = true
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                addView(
                                    webView,
                                    FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                    ),
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { frame ->
                        val webView = frame.getChildAt(0) as WebView
                        val current = webView.tag as? String
                        if (current != url) {
                            // Runs on every recomposition; for example, if the tag holds page A
                            // and url is now B, the tag becomes B, the spinner and error state are
                            // reset, and B loads, while a recomposition with url still B does
                            // nothing.
                            webView.tag = url
                            isLoading = true
                            errorMessage = null
                            webView.loadUrl(url)
                        }
                    },
                )
                }
                // Drawn over the WebView until onPageFinished or a main-frame error clears
                // isLoading.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = TermioTokens.accent,
                    )
                }
                // Drawn last, so it sits on top of the page whenever a main-frame load has failed.
                errorMessage?.let { msg ->
                    Text(
                        text = msg,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(TermioSpacing.lg),
                        style = TermioType.bodySm.copy(color = TermioTokens.statusErr),
                    )
                }
            }
        }
    }
}
