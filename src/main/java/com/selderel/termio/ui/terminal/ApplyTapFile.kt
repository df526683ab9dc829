package com.selderel.termio.ui.terminal

import android.content.Context
import java.io.File

/**
 * Appends tap-to-apply diagnostics to `files/apply-tap.log` in app-private storage.
 * Write failures are ignored.
 */
internal object ApplyTapFile {
    private const val FILE_NAME = "apply-tap.log"

    fun log(context: Context, line: String) {
        runCatching {
            // A newline is added only when missing, so each call ends exactly one line.
            File(context.applicationContext.filesDir, FILE_NAME)
                .appendText(if (line.endsWith("\n")) line else "$line\n")
        }
    }
}
