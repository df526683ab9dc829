package com.selderel.termio.ui.usercenter

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selderel.termio.crash.CrashReporter
import com.selderel.termio.ui.openUrlInBrowser
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.termioTopBarInsets
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * How long the viewer may stay in [HtmlLoadState.Loading] before it gives up
 * and shows [HtmlLoadState.Failed] instead of an endless spinner.
 */
private const val LOAD_WATCHDOG_MS = 8_000L

/**
 * Detail text reported when the WebView render process goes away. Only names
 * the failing surface; the [filename] is not included.
 */
internal fun htmlViewerRenderProcessGoneDetail(filename: String): String =
    "HtmlViewerScreen"

/**
 * Shows a local HTML file in a WebView, with a spinner while loading and an error view on failure.
 * All load state is keyed on file, so passing a different file starts from Loading with no HTML.
 */
@Composable
fun HtmlViewerScreen(
    file: File,
    filename: String,
    onBack: () -> Unit,
    /**
     * Re-runs the download for this file and resolves to whether it now exists
     * locally. `null` hides the retry button.
     */
    onRetryDownload: (suspend () -> Boolean)? = null,
) {
    val scope = rememberCoroutineScope()
    // Leaves Loading only through onPageFinished, a main-frame error, a read failure, a missing
    // file or the watchdog.
    var loadState by remember(file) { mutableStateOf<HtmlLoadState>(HtmlLoadState.Loading) }
    var html by remember(file) { mutableStateOf<String?>(null) }
    // Holds the HTML string last pushed into the WebView, so update can tell whether html still
    // needs loading.
    var loadedHtml by remember(file) { mutableStateOf<String?>(null) }
    // Bumped to drive a fresh attempt after an in-viewer retry. Effects keyed on
    // it (re)read the file and restart the watchdog.
    var loadToken by remember(file) { mutableStateOf(0) }
    // Not keyed on file, so an in-flight retry flag outlives a switch to another file.
    var retrying by remember { mutableStateOf(false) }

    // Load the file whenever the viewer opens or a retry bumps [loadToken].
    LaunchedEffect(file, loadToken) {
        loadState = HtmlLoadState.Loading
        // Clearing html removes the WebView from composition until the new read finishes, so each
        // attempt gets a fresh WebView.
        html = null
        loadedHtml = null
        if (!file.exists()) {
            // Missing, not a WebView failure — show the affordance for
            // downloading it rather than a generic error.
            loadState = HtmlLoadState.Failed(
                message = "This file needs to be downloaded to preview.",
                missingLocally = true,
            )
            return@LaunchedEffect
        }
        // Reading happens on the IO dispatcher. Any exception from reading or decoding ends up as
        // null and is shown as a read failure.
        val read = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = file.readBytes()
                // An empty file also counts as unreadable, so it shows an error instead of a blank
                // page behind a spinner.
                if (bytes.isEmpty()) null
                else runCatching { bytes.toString(Charsets.UTF_8) }.getOrElse {
                    bytes.toString(Charsets.ISO_8859_1)
                }
            }.getOrNull()
        }
        if (read == null) {
            loadState = HtmlLoadState.Failed("This file couldn't be read.", missingLocally = false)
        } else {
            // Stays Loading here. Setting html brings in the WebView, and onPageFinished or an
            // error moves the state on.
            html = read
        }
    }

    // Watchdog: only meaningful while still Loading. A load that hasn't reached
    // onPageFinished within the bound is treated as failed so it can't spin
    // forever. Keying on loadState cancels the timer the moment the load
    // succeeds or fails.
    LaunchedEffect(loadState) {
        // Each time loadState changes, the previous timer is cancelled. A new one starts only on
        // entering Loading.
        if (loadState !is HtmlLoadState.Loading) return@LaunchedEffect
        delay(LOAD_WATCHDOG_MS)
        // Checked again after the delay so a load that finished during the wait is never
        // overwritten.
        if (loadState is HtmlLoadState.Loading) {
            loadState = HtmlLoadState.Failed(
                message = "This file took too long to open.",
                missingLocally = false,
            )
        }
    }

    GlassBackground(wallpaperGlass = false) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Row(
                modifier = Modifier
                    .termioTopBarInsets()
                    .padding(start = 4.dp, end = TermioSpacing.lg, top = TermioSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = TermioTokens.fgPrimary,
                    )
                }
                Text(
                    text = filename,
                    style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                    maxLines = 1,
                )
            }

            Box(modifier = Modifier.fillMaxSize()) {
                // The spinner and error view below are drawn over the WebView in this same Box.
                if (html != null) {
                    AndroidView(
                        factory = { context ->
                            WebView(context).apply {
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                // Together with loadWithOverviewMode, lays the page out at its own
                                // viewport width and zooms out to fit the screen.
                                settings.useWideViewPort = true
                                settings.loadWithOverviewMode = true
                                // The page is loaded with a file:// base, so keep it from
                                // reading other local files or content and from scripting
                                // across file:// origins.
                                settings.allowFileAccess = false
                                settings.allowContentAccess = false
                                @Suppress("DEPRECATION")
                                settings.allowFileAccessFromFileURLs = false
                                @Suppress("DEPRECATION")
                                settings.allowUniversalAccessFromFileURLs = false
                                webViewClient = object : WebViewClient() {
                                    override fun shouldOverrideUrlLoading(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                    ): Boolean {
                                        // Every navigation is cancelled in the WebView because
                                        // this returns true on all paths. Only http and https
                                        // links leave the app, opening in the external browser.
                                        request?.url?.let { uri ->
                                            if ((uri.scheme == "http" || uri.scheme == "https") && view != null) {
                                                openUrlInBrowser(view.context, uri.toString())
                                                return true
                                            }
                                        }
                                        // Navigation to any other scheme is dropped.
                                        return true
                                    }

                                    override fun onPageFinished(view: WebView, url: String?) {
                                        // Moves only from Loading, so a later onPageFinished
                                        // can't hide a shown failure.
                                        if (loadState is HtmlLoadState.Loading) {
                                            loadState = HtmlLoadState.Loaded
                                        }
                                    }

                                    override fun onReceivedError(
                                        view: WebView,
                                        request: WebResourceRequest,
                                        error: WebResourceError,
                                    ) {
                                        // Only a failed main-frame load means the document itself
                                        // didn't render; subresource errors on an otherwise-loaded
                                        // page shouldn't black-out the viewer.
                                        if (request.isForMainFrame) {
                                            // WebView may give a null description, which falls
                                            // back to the generic message.
                                            loadState = HtmlLoadState.Failed(
                                                message = error.description?.toString()
                                                    ?: "This file couldn't be opened.",
                                                missingLocally = false,
                                            )
                                        }
                                    }

                                    /**
                                     * The WebView render process was killed. Returning `true`
                                     * tells the system it was handled, so the app process keeps
                                     * running. The event is logged and reported, then the
                                     * dead WebView is destroyed and a fresh load attempt is
                                     * started so the viewer can recover.
                                     */
                                    override fun onRenderProcessGone(
                                        view: WebView?,
                                        detail: RenderProcessGoneDetail?,
                                    ): Boolean {
                                        // Still reports the crash as handled when there is no view
                                        // to recover.
                                        if (view == null) return true
                                        // A missing detail is reported as didCrash=false.
                                        val didCrash = detail?.didCrash() ?: false
                                        val detailText = htmlViewerRenderProcessGoneDetail(filename)
                                        CrashReporter.logBreadcrumb(view.context, "renderProcessGone", "$detailText didCrash=$didCrash")
                                        CrashReporter.reportRenderProcessGone(
                                            context = view.context,
                                            tag = "HtmlViewerScreen",
                                            didCrash = didCrash,
                                            detail = detailText,
                                        )
                                        // The dead WebView can't be reused, so it is detached
                                        // and destroyed. Bumping the token re-runs the load
                                        // effect, which brings in a fresh WebView.
                                        (view.parent as? ViewGroup)?.removeView(view)
                                        view.destroy()
                                        html = null
                                        loadToken++
                                        return true
                                    }
                                }
                            }
                        },
                        update = { webView ->
                            val page = html
                            if (page != null && page != loadedHtml) {
                                loadedHtml = page
                                // The base is the file's folder with a trailing slash, so relative
                                // links and assets resolve beside the file. With no parent the
                                // base is null. "UTF-8" describes the already-decoded string, not
                                // the file's original bytes.
                                webView.loadDataWithBaseURL(
                                    file.parentFile?.let { "file://${it.absolutePath}/" },
                                    page,
                                    "text/html",
                                    "UTF-8",
                                    null,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }

                // Loading and Failed never overlap, so at most one overlay shows.
                if (loadState is HtmlLoadState.Loading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = TermioTokens.accent)
                    }
                }

                // Overlays the error on top of any partly rendered WebView.
                val failed = loadState as? HtmlLoadState.Failed
                if (failed != null) {
                    // Retry is only offered when the caller supplies a redownload
                    // closure; without it only the Back button is shown.
                    val retryAction: (() -> Unit)? = when {
                        onRetryDownload != null -> {
                            {
                                // Drives the button's loading indicator until the retry coroutine
                                // finishes.
                                retrying = true
                                scope.launch {
                                    // An exception from the retry counts the same as "still
                                    // missing".
                                    val ready = runCatching { onRetryDownload() }.getOrDefault(false)
                                    retrying = false
                                    // Bumping the token re-runs the load effect, which resets to
                                    // Loading and restarts the watchdog.
                                    if (ready) loadToken++
                                    // Still missing → stay Failed and let the user try again.
                                }
                            }
                        }
                        else -> null
                    }
                    HtmlLoadErrorView(
                        filename = filename,
                        message = failed.message,
                        missingLocally = failed.missingLocally,
                        retrying = retrying,
                        onRetry = retryAction,
                        onBack = onBack,
                    )
                }
            }
        }
    }
}

/**
 * Terminal failure UI: icon, title, file name, a short reason, and the
 * Retry / Back buttons.
 */
@Composable
private fun HtmlLoadErrorView(
    filename: String,
    message: String,
    missingLocally: Boolean,
    retrying: Boolean,
    onRetry: (() -> Unit)?,
    onBack: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(TermioSpacing.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A download icon for a missing file, a warning for any other failure.
            Icon(
                imageVector = if (missingLocally) Icons.Filled.Download else Icons.Filled.Warning,
                contentDescription = null,
                tint = TermioTokens.fgMuted,
                modifier = Modifier.padding(bottom = TermioSpacing.md),
            )
            Text(
                text = if (missingLocally) "This file needs to be downloaded to preview"
                else "Couldn't open this file",
                style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
            )
            Text(
                text = filename,
                style = TermioType.caption.copy(color = TermioTokens.fgSecondary),
                maxLines = 2,
                modifier = Modifier.padding(top = TermioSpacing.xs),
            )
            Text(
                text = message,
                style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                modifier = Modifier.padding(top = TermioSpacing.xs, bottom = TermioSpacing.lg),
            )
            Row {
                if (onRetry != null) {
                    TermioButton(
                        role = TermioButtonRole.PRIMARY,
                        onClick = onRetry,
                        loading = retrying,
                    ) {
                        // The same action is labelled Download for a missing file and Retry
                        // otherwise.
                        Text(if (missingLocally) "Download" else "Retry")
                    }
                    // The gap is added only when a Retry button precedes Back.
                    Box(Modifier.width(TermioSpacing.sm))
                }
                TermioButton(role = TermioButtonRole.SECONDARY, onClick = onBack) {
                    Text("Back")
                }
            }
        }
    }
}
