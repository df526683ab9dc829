package com.selderel.termio.ui

import android.content.ActivityNotFoundException

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener

import java.net.URI

/**
 * Returns a [LinkInteractionListener] that opens clicked URL annotations in
 * the user's browser via an ACTION_VIEW intent.
 */
@Composable
fun rememberUrlLinkListener(): LinkInteractionListener {
    val context = LocalContext.current
    // Keyed on context, so the listener is rebuilt only when the context changes.
    return remember(context) {
        LinkInteractionListener { annotation ->
            val url = (annotation as? LinkAnnotation.Url)?.url ?: return@LinkInteractionListener
            openUrlInBrowser(context, url)
        }
    }
}

/**
 * Open [url] in the system browser via ACTION_VIEW. Uses Intent.FLAG_ACTIVITY_NEW_TASK
 * so it works even when called from a non-activity context. Catches the common
 * no-app-can-handle-this case so a stray link doesn't crash the UI.
 */
fun openUrlInBrowser(context: android.content.Context, url: String) {
    try {
        val intent = android.content.Intent(
            android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse(url),
        ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        android.util.Log.w(
            "Termio",
            "No app available to open URL: ${safeUrlForLog(url)}",
            e,
        )
    } catch (e: Exception) {
        // Any other failure is logged as well, so a bad link never throws into the UI.
        android.util.Log.w("Termio", "Failed to open URL: ${safeUrlForLog(url)}", e)
    }
}

/**
 * Reduces [url] to its scheme and host for logging, or "<url>" when it
 * cannot be parsed.
 */
fun safeUrlForLog(url: String): String = runCatching {
    // Only the scheme and host are logged, keeping path, query and user info out of logs. A URI
    // without a host, such as mailto, logs just its scheme; unparseable input logs "<url>".
    val parsed = URI(url)
    val host = parsed.host
    host?.let { "${parsed.scheme}://$it" } ?: parsed.scheme.orEmpty()
}.getOrDefault("<url>")
