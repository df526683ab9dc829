package com.selverex.termio.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.RoutingAgentConfig
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioListRow
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

/**
 * One shared height keeps every stepper button the same size.
 */
private val WeightStepperHeight = 36.dp

/**
 * Shows each catalog agent in catalog order with no edit callbacks, so nothing here changes `cfg`.
 */
@Composable
fun ReadOnlyRosterCard(
    catalog: RoutingCatalog,
    cfg: RoutingConfig,
) {
    SettingsSectionCard {
        catalog.agents.forEachIndexed { index, entry ->
            // Agents without a stored config fall back to the catalog defaults.
            val agentConfig = cfg.agents[entry.kind]
                ?: RoutingAgentConfig(entry.defaultWeight, entry.defaultMaxDifficulty, entry.defaultEnabled)
            ReadOnlyAgentRow(
                label = entry.label,
                config = agentConfig,
            )
            // A hairline divider goes only between rows, so none follows the last agent and an
            // empty catalog draws nothing.
            if (index < catalog.agents.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(TermioTokens.borderSoft)
                )
            }
        }
    }
}

@Composable
private fun CapabilityFitToggleRow(
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    SettingsSectionCard {
        TermioListRow(
            title = stringResource(R.string.routing_capability_title),
            subtitle = stringResource(R.string.routing_capability_body),
            trailing = { Switch(checked = enabled, onCheckedChange = onToggle) },
        )
    }
}

@Composable
private fun WeightStepperButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    activeColor: androidx.compose.ui.graphics.Color,
    inactiveColor: androidx.compose.ui.graphics.Color,
    testTag: String,
) {
    Box(
        modifier = Modifier
            .width(44.dp)
            .height(WeightStepperHeight)
            .clickable(enabled = enabled, onClick = onClick)
            .testTagId(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = TermioType.headingMd.copy(
                color = if (enabled) activeColor else inactiveColor,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}
