/*
 * Wraps Material 3 DropdownMenu and DropdownMenuItem in the app's tokens so menus share one
 * surface and one way of marking the current choice. TermioMenu only restyles the container and
 * passes expanded, dismiss and content straight through; TermioMenuItem picks one color from
 * selected and uses it for both the label and the check icon.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Drop-down menu in Termio colors: elevated surface, md radius, soft hairline border. Items are
 * [TermioMenuItem]s or plain DropdownMenuItems.
 */
@Composable
fun TermioMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Showing and hiding stay with the caller: it owns expanded and must set it to false in
    // onDismiss, or the menu stays open.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = modifier,
        shape = RoundedCornerShape(TermioRadius.md),
        containerColor = TermioTokens.bgElevated(),
        border = BorderStroke(0.5.dp, TermioTokens.borderSoft()),
        content = content,
    )
}

/**
 * One [TermioMenu] row. A [selected] row shows its text in accent, semibold, with a check mark.
 */
@Composable
fun TermioMenuItem(
    text: String,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val color = if (selected) TermioTokens.accent() else TermioTokens.fgPrimary()
    // Unselected rows get no trailing icon; the check's contentDescription is null, so screen
    // readers announce only the text.
    DropdownMenuItem(
        text = {
            Text(
                text = text,
                style = TermioType.body.copy(
                    color = color,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                ),
            )
        },
        onClick = onClick,
        trailingIcon = if (selected) {
            { Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(TermioIcon.md), tint = color) }
        } else null,
    )
}
