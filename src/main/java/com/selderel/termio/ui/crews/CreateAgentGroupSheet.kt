/*
 * Shows a bottom sheet for creating an agent group: the user picks one agent kind, picks an even
 * agent count, then taps create. Both choices and any error message are Compose state remembered
 * for the life of the sheet. Tapping create launches a coroutine that passes the daemon id, count
 * and chosen kind to `actions.createAgentGroup`. On success the new window id goes to `onCreated`.
 * On any exception the message is shown inside the sheet instead.
 */
package com.selderel.termio.ui.crews

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import com.selderel.termio.R
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.store.PaneActions
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

import kotlinx.coroutines.launch

@Composable
fun CreateAgentGroupSheet(
    actions: PaneActions,
    daemonId: Int?,
    onCreated: (windowId: String) -> Unit,
    onClose: () -> Unit,
) {
    // Work launched from this scope is cancelled once the sheet leaves composition, so a create
    // still in flight at that point stops with it.
    val scope = rememberCoroutineScope()
    // Starts at 2 and changes only by steps of 2 through the stepper buttons below, so it stays
    // even and within 2..8.
    var count by remember { mutableIntStateOf(2) }
    // Holds the lowercased enum name of the chosen kind. The default "claude" equals
    // `CLAUDE.name.lowercase()`, so that label is highlighted on first show.
    var model by remember { mutableStateOf("claude") }
    var error by remember { mutableStateOf<String?>(null) }

    TermioSheet(title = stringResource(R.string.crew_new_group), true, onDismiss = onClose) {
        Column(
            Modifier.fillMaxWidth().padding(TermioSpacing.md),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            Text(
                stringResource(R.string.crew_group_created),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            ) {
                // Selection is matched on lowercased names. Tapping CODEX sets `model` to "codex",
                // which colours that label with the accent and the others as secondary.
                listOf(
                    CrewAgentKind.CLAUDE,
                    CrewAgentKind.CODEX,
                    CrewAgentKind.CURSOR,
                    CrewAgentKind.AGY,
                    CrewAgentKind.CODEBUDDY,
                    CrewAgentKind.OPENCODE,
                ).forEach { kind ->
                    Text(
                        kind.displayLabel,
                        modifier =
                            Modifier
                                .clickable { model = kind.name.lowercase() }
                                .padding(TermioSpacing.xs),
                        style =
                            TermioType.bodySm.copy(
                                color = if (model == kind.name.lowercase()) TermioTokens.accent else TermioTokens.fgSecondary,
                            ),
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    pluralStringResource(R.plurals.crew_agents_count, count, count),
                    style = TermioType.bodySm.copy(color = TermioTokens.fgPrimary),
                )
                Spacer(Modifier.width(TermioSpacing.md))
                // Disabled at the minimum. From 4, one tap gives 2 and the button then disables.
                TermioButton(
                    role = TermioButtonRole.SECONDARY,
                    disabled = count <= 2,
                    onClick = { count -= 2 },
                ) { Text("-") }
                Spacer(Modifier.width(TermioSpacing.sm))
                // Disabled at the maximum. Taps go 2, 4, 6, 8, and the button disables at 8.
                TermioButton(
                    role = TermioButtonRole.SECONDARY,
                    disabled = count >= 8,
                    onClick = { count += 2 },
                ) { Text("+") }
            }
            Text(
                stringResource(R.string.crew_group_growth_short),
                style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            )
            // Renders nothing while `error` is null. It only becomes non-null in the catch block
            // of the create call.
            error?.let { Text(it, style = TermioType.caption.copy(color = TermioTokens.statusErr)) }
            // Disabled while no daemon id is available, so the non-null check below normally
            // passes.
            TermioButton(
                role = TermioButtonRole.PRIMARY,
                disabled = daemonId == null,
                onClick = {
                    scope.launch {
                        try {
                            // If `daemonId` is null, `requireNotNull` throws
                            // `IllegalArgumentException`. The catch below handles it the same way
                            // as a failed create.
                            val selectedDaemonId =
                                requireNotNull(daemonId) {
                                    "Required value was null."
                                }
                            // Sends the count and model as they are when the coroutine runs, so
                            // the last selection made before tapping is what gets created.
                            val created = actions.createAgentGroup(selectedDaemonId, count, model, null)
                            // Reached only when the create call returns without throwing.
                            onCreated(created.windowId)
                        } catch (e: Exception) {
                            // Falls back to a fixed message when the exception carries no message.
                            error = e.message ?: "Couldn't create Agent Group"
                        }
                    }
                },
                modifier = Modifier.testTagId("agent-group-create"),
            ) { Text(stringResource(R.string.crew_create)) }
        }
    }
}
