/*
 * Renders the history rows of the advanced settings. Tapping clear only sets the caller-owned
 * showClear flag, leaving the confirmation and the clearing to other code. Export calls
 * exportMessages inside a coroutine started on the given scope. It then copies the result to the
 * clipboard and writes a status message into exportMsg, which appears under the rows while it is
 * non-null.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioType
import kotlinx.coroutines.launch

@Composable
internal fun ClearAndExportRows(
    statusErr: Color,
    actions: SettingsActions,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    showClear: androidx.compose.runtime.MutableState<Boolean>,
    exportMsg: androidx.compose.runtime.MutableState<String?>,
    fgMuted: Color,
) {
    SettingRow(stringResource(R.string.adv_clear_history), Modifier.testTagId("adv-clear-history"),
        tint = statusErr, onClick = { showClear.value = true })
    Divider()

    SettingRow(stringResource(R.string.adv_export_history), Modifier.testTagId("adv-export"), onClick = {
        actions.exportMessages?.let { export ->
            scope.launch {
                // On failure the error text is copied instead of the export.
                val text = runCatching { export() }.getOrElse { context.getString(R.string.adv_export_failed, it.message ?: "") }
                clipboard.setText(AnnotatedString(text))
                // The count is the length of whatever was copied, so after a failure it gives the
                // length of the error text.
                exportMsg.value = context.getString(R.string.adv_export_copied, text.length)
            }
        }
    })
    // The message stays on screen until the caller clears exportMsg, because the state lives
    // outside this function.
    exportMsg.value?.let {
        Text(it, modifier = Modifier.padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xs),
            style = TermioType.caption.copy(color = fgMuted))
    }
}
