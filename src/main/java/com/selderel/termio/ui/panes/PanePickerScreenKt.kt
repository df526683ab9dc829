package com.selderel.termio.ui.panes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.model.CrewPaneRole
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.util.PaneSection

/**
 * Centered sheet for creating a standalone pane. Tapping a model row calls [onPick] with
 * that row's agent key.
 */
@Composable
private fun SoloCreateDialog(
    onPick: (agent: String) -> Unit,
    onDismiss: () -> Unit,
) {
    TermioSheet(
        title = stringResource(R.string.pane_standalone),
        centered = true,
        onDismiss = onDismiss,
    ) {
        // Tests find the dialog by this tag, which is separate from the per-row tags.
        Column(
            modifier = Modifier.testTagId("solo-create-dialog"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.pane_standalone_explanation),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            )
            Text(
                text = stringResource(R.string.pane_solo_explanation),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            )
            // Separates the two explanation texts from the model rows below.
            Spacer(Modifier.height(TermioSpacing.md))

            // Row order follows this list. Each agent key is passed unchanged to onPick and is
            // also built into the row's test tag, so renaming a key changes both. Keys must stay
            // distinct or two rows share a tag. The clickable modifier comes before the padding,
            // so the vertical padding is part of each row's tap area.
            listOf(
                "shell" to R.string.pane_model_terminal,
                "claude" to R.string.pane_model_claude,
                "codex" to R.string.pane_model_codex,
                "cursor" to R.string.pane_model_cursor,
                "gemini" to R.string.pane_model_gemini,
            ).forEach { (agent, labelResId) ->
                Text(
                    text = stringResource(labelResId),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(agent) }
                        .padding(vertical = TermioSpacing.sm)
                        .testTagId("solo-create-$agent"),
                    style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                )
            }
        }
    }
}

// ── Grid ────────────────────────────────────────────────────────

@Composable
private fun PaneGrid(
    state: LazyGridState,
    sections: List<PaneSection>,
    pinnedSections: List<PaneSection>,
    count: Int,
    panes: List<PaneEntry>,
    showSections: Boolean,
    selectable: Boolean,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    query: String,
    statusOf: (PaneEntry) -> PaneStatus,
    labelOf: (PaneEntry) -> String,
    actionsOf: (PaneEntry) -> PaneCardActions,
    roleOf: (PaneEntry) -> CrewPaneRole = { CrewPaneRole.UNASSIGNED },
    onPaneAction: (PaneEntry) -> Unit,
    onSectionToggle: (PaneSection) -> Unit,
    reorderable: Boolean,
) {
    // Always two fixed columns, whatever the screen width. The bottom padding is the smaller sm
    // step rather than the gutter used on the other three sides. Rows are spaced by the gutter and
    // columns by sm.
    LazyVerticalGrid(
        modifier = Modifier.fillMaxSize().testTagId("panes-grid"),
        state = state,
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(
            start = TermioSpacing.screenGutter,
            top = TermioSpacing.screenGutter,
            end = TermioSpacing.screenGutter,
            bottom = TermioSpacing.sm,
        ),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.screenGutter),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    ) {
        // Every argument is forwarded unchanged. When the caller omits roleOf, every pane reports
        // CrewPaneRole.UNASSIGNED.
        paneGridContent(
            sections = sections,
            pinnedSections = pinnedSections,
            panes = panes,
            count = count,
            showSections = showSections,
            selectable = selectable,
            statusOf = statusOf,
            labelOf = labelOf,
            query = query,
            actionsOf = actionsOf,
            roleOf = roleOf,
            onSectionToggle = onSectionToggle,
            onPrimaryAction = onPrimaryAction,
            onSecondaryAction = onSecondaryAction,
            onPaneAction = onPaneAction,
            reorderable = reorderable,
        )
    }
}
