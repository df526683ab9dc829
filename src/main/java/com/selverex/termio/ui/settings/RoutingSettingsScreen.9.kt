package com.selverex.termio.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.model.RoutingAgentConfig
import com.selderel.termio.ui.designsystem.TermioMenu
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

// "*" stands for the global (all projects) scope.
@Composable
private fun ProjectScopePicker(
    current: String,
    knownProjects: List<String>,
    onSelect: (String) -> Unit,
) {
    // Open state is local to this picker. It is set only by tapping the row and cleared by
    // dismissal or a selection.
    var expanded by remember { mutableStateOf(false) }
    val fgMuted = TermioTokens.fgMuted
    val borderSoft = TermioTokens.borderSoft
    val bgElevated = TermioTokens.bgElevated

    // Only "*" maps to the localized global label; any other scope is shown verbatim, even one
    // missing from knownProjects.
    val displayName = if (current == "*") stringResource(com.selderel.termio.R.string.routing_global_default) else current

    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(bgElevated)
                .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
                .clickable { expanded = true }
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                .testTagId("routing-project-scope"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = displayName,
                style = TermioType.bodySm.copy(
                    color = TermioTokens.fgPrimary,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Icon(
                Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = fgMuted,
            )
        }

        TermioMenu(
            expanded = expanded,
            onDismiss = { expanded = false },
        ) {
            // Each option reports its scope first and then closes the menu, so one tap makes
            // exactly one onSelect call.
            knownProjects.forEach { scope ->
                DropdownMenuItem(
                    text = { Text(scope) },
                    onClick = {
                        onSelect(scope)
                        expanded = false
                    },
                    modifier = Modifier.testTagId(RoutingSettingsTestTags.projectScopeOption(scope)),
                )
            }
            // The global entry is always appended after the known projects, so it stays selectable
            // even when knownProjects is empty; choosing it reports "*".
            DropdownMenuItem(
                text = { Text(stringResource(com.selderel.termio.R.string.routing_global_default)) },
                onClick = {
                    onSelect("*")
                    expanded = false
                },
                modifier = Modifier.testTagId(RoutingSettingsTestTags.projectScopeOption("*")),
            )
        }
    }
}

/**
 * Selection is ignored for a disabled agent. index must lie within values, or values[index] throws
 * IndexOutOfBoundsException.
 */
private fun <T> selectAgentIfEnabled(
    config: RoutingAgentConfig,
    values: List<T>,
    index: Int,
    onSelect: (T) -> Unit,
) {
    // Checked here, not at the call sites, so every picker shares the same guard.
    if (!config.enabled) return
    onSelect(values[index])
}
