package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selderel.termio.R
import com.selderel.termio.model.AgentModelCatalog
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioListDivider
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

/**
 * onPick receives the model's value, not its display label.
 */
@Composable
fun SpawnAgentDialog(
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the CLAUDE kind's model options are offered here.
    val models = AgentModelCatalog.options(CrewAgentKind.CLAUDE)
    TermioSheet(stringResource(R.string.spawn_model_title), true, onDismiss) {
        Column(modifier = Modifier.testTagId("spawn-model-dialog")) {
            Text(
                stringResource(R.string.spawn_model_subtitle),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            )
            Spacer(Modifier.height(TermioSpacing.md))
            models.forEachIndexed { index, model ->
                if (index > 0) TermioListDivider()
                // Each row gets its own interaction source, shared with clickable below, so only
                // the pressed row reads as down. Because indication is null, the bgSunken swap is
                // the only press feedback.
                val pressed = remember { MutableInteractionSource() }
                val isDown = pressed.collectIsPressedAsState()
                // Background comes before padding in the chain, so the pressed tint fills the
                // whole row, including its vertical padding, and the row stays at least 44dp tall.
                Text(
                    model.label,
                    style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .background(if (isDown.value) TermioTokens.bgSunken else Color.Transparent)
                        .clickable(interactionSource = pressed, indication = null) { onPick(model.value) }
                        .padding(vertical = TermioSpacing.sm)
                        .testTagId("spawn-model-${model.value}"),
                )
            }
        }
    }
}
