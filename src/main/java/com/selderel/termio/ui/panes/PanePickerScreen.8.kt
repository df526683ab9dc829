package com.selderel.termio.ui.panes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import kotlinx.coroutines.launch

// Centered state panel: an icon, title, subtitle and an action button, plus an
// optional second button. When retryable, the action shows a retrying state.
@Composable
fun PaneStatePanel(
    icon: ImageVector,
    title: String,
    subtitle: String,
    actionLabel: String,
    onAction: () -> Unit,
    contentColor: androidx.compose.ui.graphics.Color,
    testTag: String,
    actionIcon: ImageVector = Icons.Filled.Refresh,
    refreshLabel: String? = null,
    onRefresh: (() -> Unit)? = null,
    retryable: Boolean = false,
    titleColor: androidx.compose.ui.graphics.Color? = null,
    iconContent: (@Composable () -> Unit)? = null,
) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Retry state is held per panel instance. It survives recomposition but resets when the panel
    // leaves composition.
    var retrying by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxSize().padding(TermioSpacing.xxl).testTagId(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A custom iconContent replaces the default icon entirely, so icon and the
            // contentColor tint are then ignored.
            if (iconContent != null) {
                iconContent()
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = contentColor,
                )
            }
            Spacer(Modifier.height(TermioSpacing.lg))
            // A null titleColor falls back to contentColor, so the title matches the icon tint by
            // default.
            Text(text = title, style = TermioType.headingMd.copy(color = titleColor ?: contentColor))
            Spacer(Modifier.height(TermioSpacing.sm))
            Text(text = subtitle, style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary()))
            Spacer(Modifier.height(TermioSpacing.xl))
            StatePanelActionButton(
                label = if (retryable && retrying) stringResource(R.string.action_retrying) else actionLabel,
                icon = actionIcon,
                onClick = remember<() -> Unit>(onAction, retryable, scope) {
                    {
                        // Only retryable panels touch the retrying flag. Otherwise the button
                        // never shows loading or disables itself.
                        if (retryable) {
                            scope.launch {
                                retrying = true
                                // The finally block clears retrying even if onAction throws, so
                                // the button cannot stay stuck disabled.
                                try {
                                    onAction()
                                } finally {
                                    retrying = false
                                }
                            }
                        } else {
                            onAction()
                        }
                    }
                },
                loading = retryable && retrying,
                disabled = retryable && retrying,
            )
            // The second button needs both a label and a callback. If either is null, it is
            // hidden. It is disabled while retrying but shows no spinner.
            if (refreshLabel != null && onRefresh != null) {
                Spacer(Modifier.height(TermioSpacing.sm))
                StatePanelActionButton(
                    label = refreshLabel,
                    icon = Icons.Filled.Refresh,
                    onClick = onRefresh,
                    disabled = retryable && retrying,
                )
            }
        }
    }
}
