/*
 * Breadcrumbs go under the "terminalGeometry" tag, with the event and its detail joined by one
 * space into a single message.
 */
package com.selderel.termio.ui.terminal

import android.content.Context
import com.selderel.termio.crash.CrashReporter

/** Records terminal geometry events as crash-report breadcrumbs. */
internal object TerminalGeometryDiagnostics {
    fun record(context: Context, event: String, detail: String) {
        CrashReporter.logBreadcrumb(context, "terminalGeometry", "$event $detail")
    }
}
