package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

// Clickable section header: title, item count and an expand/collapse arrow.
// The background darkens while the header is pressed.
@Composable
private fun CollapsibleHeader(
    title: String,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    testTag: String,
) {
    // Remembered so the same source survives recomposition. Passing it to clickable is what lets
    // pressed track this row's touches.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val bg = if (pressed) TermioTokens.bgSunken() else Color.Transparent
    // The ripple is turned off (indication = null), so the sunken background is the only press
    // feedback. It is applied before padding so the whole padded row darkens.
    Row(Modifier
        .fillMaxWidth()
        .background(bg)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = { onToggle() },
        )
        .padding(horizontal = TermioSpacing.xs, vertical = TermioSpacing.sm)
        .testTagId(testTag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary()))
        Spacer(Modifier.width(TermioSpacing.sm))
        Text(
            stringResource(R.string.pane_parenthesized_count, count),
            style = TermioType.bodySm.copy(color = TermioTokens.fgMuted()),
        )
        // The weighted spacer takes all leftover width, pinning the arrow to the trailing edge.
        Spacer(Modifier.weight(1f))
        // The description names the action a tap performs (collapse when open, expand when
        // closed), not the current state.
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = stringResource(if (expanded) R.string.pane_collapse else R.string.pane_expand),
            tint = TermioTokens.fgMuted(),
        )
    }
}

/**
 * Full-size centred spinner with a caption; reconnecting only switches the caption text.
 */
@Composable
private fun PaneLoadingPanel(reconnecting: Boolean) {
    // fillMaxSize centres the spinner in whatever space the parent gives; the test tag lets tests
    // detect the loading state.
    Box(
        Modifier
            .fillMaxSize()
            .testTagId("panesLoadingSpinner"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = TermioTokens.accent(), strokeWidth = 2.dp)
            Spacer(Modifier.height(TermioSpacing.md))
            Text(
                stringResource(if (reconnecting) R.string.panes_reconnecting else R.string.panes_loading),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary()),
            )
        }
    }
}
