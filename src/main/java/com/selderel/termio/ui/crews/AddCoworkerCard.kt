/*
 * Draws the last card in the crews list, used to add a coworker. The card has a round icon slot, a
 * title, a subtitle and, when needed, a model chip. When texts or colours compete, the card checks
 * busy first, then disabled, then selected. It passes no tap handler while busy or disabled.
 * ModelChip keeps its own open/closed flag but not the chosen model. A pick is reported through
 * onSelectModel, and the chip label changes only when the caller passes the new value back as
 * selectedModelValue.
 */
package com.selderel.termio.ui.crews

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.model.AgentModelOption
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioMenu
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/**
 * 末卡「添加协作者」。当 [modelOptions] 非空时，渲染模型选择 Chip，
 * 用户点击可下拉切换本次启动模型。
 *
 * [busy] 或 [disabled] 时卡片不可点。
 */
@Composable
fun AddCoworkerCard(
    project: String,
    selected: Boolean,
    busy: Boolean,
    disabled: Boolean,
    status: String?,
    count: Int,
    total: Int,
    modelOptions: List<AgentModelOption>,
    selectedModelValue: String,
    onSelectModel: (String) -> Unit,
    testTag: String = "crew-add-coworker-card",
    onTap: () -> Unit,
) {
    // Theme colours are read once here so the icon, title and subtitle branches below use the same
    // values.
    val muted = TermioTokens.fgMuted
    val secondary = TermioTokens.fgSecondary
    val accent = TermioTokens.accent
    val success = TermioTokens.statusOk
    val error = TermioTokens.statusErr
    // The card gets onTap only when busy and disabled are both false; otherwise it gets null, and
    // that is how the card is made unclickable.
    TermioCard(
        TermioCardVariant.INTERACTIVE,
        if (busy || disabled) null else onTap,
        modifier = Modifier
            .fillMaxWidth()
            .testTagId(testTag),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // Busy comes first: the spinner replaces the plus icon even if disabled or
                // selected is also true.
                if (busy) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(18.dp),
                        color = accent,
                    )
                } else {
                    // Tint order: disabled gives muted, else selected gives accent, else
                    // secondary.
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (disabled) muted else if (selected) accent else secondary,
                    )
                }
            }
            Column(Modifier.weight(1f)) {
                // Branch order decides the title when several flags are set, e.g. busy and
                // disabled both true shows the busy title.
                Text(
                    text = when {
                        busy -> "正在添加新协作者"
                        disabled -> "该项目尚未绑定可用环境"
                        selected -> "选择协作者类型"
                        else -> "添加新协作者"
                    },
                    style = TermioType.body.copy(
                        fontWeight = FontWeight.SemiBold,
                        color = if (disabled) muted else if (selected) accent else Color.Unspecified,
                    ),
                )
                // There is no selected case here, so a selected card still shows the member count,
                // e.g. count 2 and total 5 gives "2/5".
                Text(
                    text = when {
                        busy -> "机器人正在 $project 中思考…"
                        disabled -> "请先在「项目」里绑定机器和工作目录"
                        else -> "$count/$total 位成员"
                    },
                    style = TermioType.caption.copy(
                        color = when {
                            // The colour checks disabled but not busy, so busy plus disabled shows
                            // the busy text in the error colour. A full crew uses the success
                            // colour: 5/5 and 6/5 both do, and so does 0/0.
                            disabled -> error
                            count >= total -> success
                            else -> muted
                        },
                    ),
                )
            }
            // The chip is hidden while busy, so the model cannot be changed during an add. It is
            // also hidden when there are no options.
            if (modelOptions.isNotEmpty() && !busy) {
                ModelChip(
                    options = modelOptions,
                    selectedValue = selectedModelValue,
                    onSelect = onSelectModel,
                    testTag = "$testTag:model",
                )
            }
        }
    }
}

@Composable
private fun ModelChip(
    options: List<AgentModelOption>,
    selectedValue: String,
    onSelect: (String) -> Unit,
    testTag: String,
) {
    // Remembered for each chip instance and closed at first. Only a dismiss or a pick closes it
    // again.
    var expanded by remember { mutableStateOf(false) }
    val accent = TermioTokens.accent
    // 找不到匹配项时直接显示原始值
    val label = options.firstOrNull { it.value == selectedValue }?.label ?: selectedValue
    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(accent.copy(alpha = 0.12f))
                .clickable { expanded = true }
                .testTagId(testTag)
                .padding(start = TermioSpacing.sm, top = TermioSpacing.xs, end = TermioSpacing.xs, bottom = TermioSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = label,
                style = TermioType.caption.copy(color = accent, fontWeight = FontWeight.Medium),
            )
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = accent,
            )
        }
        // The second argument clears expanded. Apart from picking an item, this is the only way
        // shown here to close the menu.
        TermioMenu(
            expanded,
            { expanded = false },
        ) {
            // Each option is compared with selectedValue, and the match gets a dot, accent colour
            // and bold text. A click closes the menu before reporting the option's value.
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        val selected = option.value == selectedValue
                        Text(
                            text = if (selected) "${option.label}  ●" else option.label,
                            style = TermioType.body.copy(
                                color = if (selected) TermioTokens.accent else Color.Unspecified,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            ),
                        )
                    },
                    onClick = {
                        expanded = false
                        onSelect(option.value)
                    },
                )
            }
        }
    }
}
