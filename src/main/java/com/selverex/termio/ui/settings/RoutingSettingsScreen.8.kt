package com.selverex.termio.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.model.RoutingAgentConfig
import com.selderel.termio.model.RoutingDifficulty
import com.selderel.termio.ui.designsystem.KeyboardAwareFocusBlock
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/**
 * Shared by the stepper row and both divider boxes so the dividers run its full height.
 */
private val WeightStepperHeight = 36.dp

@Composable
private fun TextButton(
    text: String, color: Color, onClick: () -> Unit,
    modifier: Modifier = Modifier, fontSize: TextUnit = 14.sp
) {
    // clickable comes before padding, so the 4.dp horizontal padding is part of the touch target.
    Box(
        modifier = modifier.clickable { onClick() }.padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = color, fontSize = fontSize, maxLines = 1)
    }
}

@Composable
private fun EnabledChip(name: String, position: Int) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(MochiColors.surfaceMuted)
            .border(1.dp, MochiColors.borderSoft, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The position number is drawn smaller and dimmer, ahead of the name.
        Text("$position", fontSize = 8.sp, color = MochiColors.textTertiary, maxLines = 1)
        Text(name, fontSize = 10.sp, color = MochiColors.textSecondary, maxLines = 1)
    }
}

/**
 * Holds no state of its own. Every change goes through the callbacks and shows only when the
 * caller supplies a new agent. kindKey only builds the test tags, so it must be unique per row for
 * the tags to be distinct.
 */
@Composable
fun EditAgentRow(
    kindKey: String,
    label: String,
    agent: RoutingAgentConfig,
    onToggle: () -> Unit,
    onWeightChange: (Int) -> Unit,
    onDifficultyChange: (RoutingDifficulty) -> Unit,
) {
    val fgPrimary = TermioTokens.fgPrimary
    val fgMuted = TermioTokens.fgMuted
    val borderSoft = TermioTokens.borderSoft
    val bgElevated = TermioTokens.bgElevated
    val accent = TermioTokens.accent
    // Disabled agents keep their controls visible but dimmed
    val contentAlpha = if (agent.enabled) 1f else 0.48f

    // drawBehind comes before padding, so the separator spans the row's full padded width and sits
    // on its outer bottom edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Bottom hairline separator
                drawLine(
                    color = borderSoft,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 0.5.dp.toPx()
                )
            }
            .padding(TermioSpacing.md)
            .testTagId(RoutingSettingsTestTags.row(kindKey)),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = TermioType.body.copy(color = fgPrimary, fontWeight = FontWeight.SemiBold)
            )
            Switch(
                checked = agent.enabled,
                onCheckedChange = { onToggle() },
                modifier = Modifier.testTagId(RoutingSettingsTestTags.enabled(kindKey))
            )
        }

        // The alpha layer covers only the weight and difficulty controls. The Switch above sits
        // outside it, so it stays at full opacity and the agent can always be re-enabled.
        Box(modifier = Modifier.graphicsLayer(alpha = contentAlpha)) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
            ) {
                KeyboardAwareFocusBlock {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
                    ) {
                        Text(
                            stringResource(R.string.routing_weight),
                            style = TermioType.caption.copy(color = fgMuted)
                        )
                        Spacer(Modifier.weight(1f))
                        Row(
                            modifier = Modifier
                                .height(WeightStepperHeight)
                                .clip(RoundedCornerShape(TermioRadius.sm))
                                .background(bgElevated)
                                .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm)),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Disabled at weight 0, so the stepper never asks for a negative
                            // weight. Both buttons are also off while the agent is disabled.
                            WeightStepperButton(
                                "\u2212",
                                agent.enabled && agent.weight > 0,
                                { onWeightChange(agent.weight - 1) },
                                accent,
                                fgMuted,
                                RoutingSettingsTestTags.weightDec(kindKey)
                            )
                            Box(
                                Modifier
                                    .width(0.5.dp)
                                    .height(WeightStepperHeight)
                                    .background(borderSoft)
                            )
                            // The field shows agent.weight rather than local text, so an edit
                            // appears only once the caller passes back an updated agent. Input
                            // with no digits left (such as a cleared field) sends nothing and the
                            // old weight is redrawn. "12a3" becomes 123, "1234" becomes 123 and
                            // "007" becomes 7, so typed weights stay within 0 to 999.
                            BasicTextField(
                                value = agent.weight.toString(),
                                onValueChange = { raw ->
                                    if (agent.enabled) {
                                        // Keep digits only, at most three of them
                                        raw.filter { it.isDigit() }.take(3).toIntOrNull()?.let { onWeightChange(it) }
                                    }
                                },
                                modifier = Modifier
                                    .width(44.dp)
                                    .testTagId(RoutingSettingsTestTags.weightInput(kindKey)),
                                enabled = agent.enabled,
                                textStyle = TermioType.body.copy(color = fgPrimary, textAlign = TextAlign.Center),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                cursorBrush = SolidColor(accent)
                            )
                            Box(
                                Modifier
                                    .width(0.5.dp)
                                    .height(WeightStepperHeight)
                                    .background(borderSoft)
                            )
                            WeightStepperButton(
                                "+",
                                agent.enabled,
                                { onWeightChange(agent.weight + 1) },
                                accent,
                                fgMuted,
                                RoutingSettingsTestTags.weightInc(kindKey)
                            )
                        }
                    }
                }

                val ordered = RoutingDifficulty.ordered
                // indexOfFirst gives -1 when maxDifficulty matches no entry, so the picker falls
                // back to the first segment instead of getting an invalid index.
                val selectedIndex = ordered.indexOfFirst { it.value == agent.maxDifficulty }.coerceAtLeast(0)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
                ) {
                    Text(
                        stringResource(R.string.routing_max_difficulty),
                        style = TermioType.caption.copy(color = fgMuted)
                    )
                    Spacer(Modifier.weight(1f))
                    // A fixed width keeps the segment picker the same size whatever the width of
                    // the caption text.
                    Box(modifier = Modifier.width(180.dp)) {
                        TermioSegmentPicker(
                            ordered.map { it.label },
                            selectedIndex,
                            { index ->
                                if (agent.enabled) {
                                    // getOrNull drops any index outside ordered. Picks made while
                                    // the agent is disabled are ignored, even though the picker
                                    // still draws.
                                    ordered.getOrNull(index)?.let { onDifficultyChange(it) }
                                }
                            },
                            Modifier.testTagId(RoutingSettingsTestTags.difficulty(kindKey))
                        )
                    }
                }
            }
        }
    }
}
