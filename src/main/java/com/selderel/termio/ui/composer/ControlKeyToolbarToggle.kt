/*
 * Draws a round disc holding one icon whose tint and accessibility label both follow the collapsed
 * flag. It takes no click handler, so any tap action must come through the modifier the caller
 * passes. The outer box sets the overall size and the inner disc sets the visible shape.
 */
package com.selderel.termio.ui.composer

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioGlass
import com.selderel.termio.ui.designsystem.TermioRow
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.floatingDiscSurface
import com.selderel.termio.ui.testTagId

@Composable
fun ControlKeyToolbarToggle(
    collapsed: Boolean,
    modifier: Modifier = Modifier,
) {
    // A collapsed toolbar counts as emphasized, so it gets the primary foreground color and an
    // expanded one gets the secondary color.
    val iconColor = if (ControlKeyToolbarToggleStyle.isEmphasized(collapsed)) {
        TermioTokens.fgPrimary
    } else {
        TermioTokens.fgSecondary
    }
    // The restore string is used when collapsed and the collapse string otherwise; it becomes the
    // icon's content description.
    val toggleLabel = stringResource(
        if (collapsed) R.string.term_restore_control_keys else R.string.term_collapse_control_keys,
    )
    // The outer box is sized to the standard row minimum height and centers the smaller visible
    // disc within it.
    Box(
        modifier = modifier
            .size(TermioRow.standardMinHeight)
            .testTagId("controlKeyToolbarToggle"),
        contentAlignment = Alignment.Center,
    ) {
        // Clipping comes before the surface and border, so the disc fill is cut to a circle; the
        // border uses the soft border color at 35% alpha.
        Box(
            modifier = Modifier
                .size(TermioGlass.floatingDiscVisibleSize)
                .clip(CircleShape)
                .floatingDiscSurface()
                .testTagId("controlKeyToolbarToggle.disc")
                .border(
                    TermioGlass.floatingDiscBorderWidth,
                    TermioTokens.borderSoft.copy(alpha = 0.35f),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.ViewAgenda,
                contentDescription = toggleLabel,
                modifier = Modifier.size(TermioGlass.floatingDiscIconSize),
                tint = iconColor,
            )
        }
    }
}
