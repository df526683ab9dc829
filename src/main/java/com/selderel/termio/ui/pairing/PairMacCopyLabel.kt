package com.selderel.termio.ui.pairing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

/**
 * Label of the copy button: `"Copied"` in [statusOk] while the transient
 * [copied] flag is true, otherwise `"Copy"` in the accent colour.
 */
@Composable
internal fun RowScope.CopyLabel(statusOk: Color, copied: MutableState<Boolean>) {
    // Reading copied.value subscribes this composable, so each toggle recomposes both the label
    // and its colour.
    val label = if (copied.value) "Copied" else "Copy"
    val color = if (copied.value) statusOk else TermioTokens.accent()
    Text(label, style = TermioType.bodySm.copy(color = color))
}
