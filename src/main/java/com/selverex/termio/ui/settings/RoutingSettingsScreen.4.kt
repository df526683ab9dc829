package com.selverex.termio.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

// Tinted status row with an icon, a title, a footer line and an action button.
@Composable
fun StatusBanner(isCustom: Boolean, onAction: () -> Unit, actionText: String, modifier: Modifier = Modifier) {
    // The fill, border and action colour all come from one hue, picked by isCustom, so the banner
    // stays consistent. The fill uses 12% alpha and the border uses 25%.
    val bg = if (isCustom) TermioTokens.accent.copy(alpha = 0.12f) else TermioTokens.statusOk.copy(alpha = 0.12f)
    val border = if (isCustom) TermioTokens.accent.copy(alpha = 0.25f) else TermioTokens.statusOk.copy(alpha = 0.25f)
    val color = if (isCustom) TermioTokens.accent else TermioTokens.statusOk

    val icon = if (isCustom) "≋" else "◎"
    val title = if (isCustom)
        stringResource(R.string.routing_status_custom)
    else
        stringResource(R.string.routing_status_global)
    val subtitle = if (isCustom)
        stringResource(R.string.routing_status_custom_footer)
    else
        stringResource(R.string.routing_status_global_footer)

    // The row is clipped before the background is drawn, so the tint follows the rounded corners.
    // The border is drawn with the same shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TermioRadius.md))
            .background(bg)
            .border(0.5.dp, border, RoundedCornerShape(TermioRadius.md))
            .padding(TermioSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = icon,
            style = TermioType.headingMd.copy(color = color, fontWeight = FontWeight.Bold),
            modifier = Modifier.padding(start = 4.dp),
        )
        // The text column takes all remaining width, which pushes the action button to the end of
        // the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = TermioType.body.copy(
                    color = TermioTokens.fgPrimary,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                text = subtitle,
                style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            )
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(color)
                .clickable { onAction() }
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xs)
                .testTagId(if (isCustom) "routing-edit-button" else "routing-customize-button"),
        ) {
            Text(
                text = actionText,
                style = TermioType.bodySm.copy(
                    color = TermioTokens.fgInverse,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}

/**
 * This is a card for entering a code and choosing its language. It reports the pair through
 * onAdd(code, lang).
 */
@Composable
private fun CodeInputSection(onAdd: (String, String) -> Unit, modifier: Modifier = Modifier) {
    val langId = stringResource(R.string.routing_lang)
    val langEn = stringResource(R.string.routing_lang_en)
    // The language holds either "zh-CN" or "en", the same codes the chips compare against and the
    // value passed to onAdd. rememberSaveable keeps both fields across configuration changes.
    var lang: String by rememberSaveable { mutableStateOf("zh-CN") }
    var code: String by rememberSaveable { mutableStateOf("") }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTagId("routing-input-section"),
        shape = RoundedCornerShape(TermioRadius.lg),
        colors = CardDefaults.cardColors(containerColor = TermioTokens.bgElevated),
    ) {
        Column(
            modifier = Modifier.padding(TermioSpacing.md),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            Text(
                text = stringResource(R.string.routing_add_code_title),
                style = TermioType.body.copy(
                    fontWeight = FontWeight.SemiBold,
                    color = TermioTokens.fgPrimary,
                ),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = langId,
                    style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                )
                LangChip(
                    label = "中文 (zh-CN)",
                    selected = lang == "zh-CN",
                    onClick = { lang = "zh-CN" },
                    modifier = Modifier.testTagId("routing-lang-zh-CN"),
                )
                LangChip(
                    label = "${langEn} (en)",
                    selected = lang == "en",
                    onClick = { lang = "en" },
                    modifier = Modifier.testTagId("routing-lang-en"),
                )
            }

            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTagId("routing-code-input"),
                placeholder = {
                    Text(
                        text = stringResource(R.string.routing_code_placeholder),
                        color = TermioTokens.fgMuted,
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(TermioRadius.sm),
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(TermioRadius.sm))
                        .background(TermioTokens.accent)
                        .clickable(enabled = code.isNotBlank()) {
                            // The code is trimmed and upper-cased before it reaches onAdd, so "
                            // ab12 " is passed as "AB12". Only the trimmed copy is sent, and the
                            // field's raw text is never passed.
                            onAdd(code.trim().uppercase(), lang)
                            // Only the code is cleared after adding, and the chosen language stays
                            // selected for the next entry.
                            code = ""
                        }
                        .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                        .testTagId("routing-add-button"),
                ) {
                    Text(
                        text = stringResource(R.string.common_add),
                        style = TermioType.bodySm.copy(
                            color = TermioTokens.fgInverse,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
                // The footer is weighted to fill the space beside the add button, so long text
                // wraps instead of pushing the button off the row.
                Text(
                    text = stringResource(R.string.routing_page_footer),
                    style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
