package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Retries right away, or from a coroutine when busy.
private fun handlePaneRetryClick(
    normalizedBusy: Boolean,
    onRetry: () -> Unit,
    scope: CoroutineScope,
    isPaneRefreshing: MutableState<Boolean>,
) {
    if (!normalizedBusy) {
        onRetry()
    } else {
        scope.launch {
            isPaneRefreshing.value = true
            try {
                onRetry()
            } finally {
                isPaneRefreshing.value = false
            }
        }
    }
}

@Composable
private fun StatePanelActionButton(
    label: String,
    leadingIcon: ImageVector,
    onClick: () -> Unit,
    showSpinner: Boolean = false,
    disabled: Boolean = false,
) {
    // The source is remembered so pressed state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The spinner blocks clicks, so a retry cannot be started again while one is running.
    val enabled = !disabled && !showSpinner
    val containerColor =
        if (isPressed && enabled) TermioTokens.bgSunken else TermioTokens.bgElevated

    Row(
        modifier = Modifier
            .alpha(if (disabled && !showSpinner) 0.38f else 1f)
            .clip(RoundedCornerShape(TermioRadius.sm))
            .background(containerColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showSpinner) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp).testTagId("panes-retry-spinner"),
                color = TermioTokens.fgPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = TermioTokens.fgPrimary,
            )
        }
        Spacer(modifier = Modifier.width(TermioSpacing.sm))
        Text(
            text = label,
            style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
        )
    }
}
