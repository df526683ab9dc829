/*
 * Two Compose pieces for the approval flow: a reply sheet that collects free text and passes it on
 * trimmed, and a compact capsule pill that shows a warning dot plus an optional count and reports
 * taps. Both read their colours from TermioTokens and add test tags through testTagId. The sheet
 * keeps its draft in local remembered state and never hides itself; the caller decides when it is
 * shown and must drop it when onDismiss fires.
 */
package com.selderel.termio.ui.approval

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioField
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioStatusDot
import com.selderel.termio.ui.designsystem.TermioStatusDotKind
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface

// Approval pill and reply sheet: a 22dp-corner capsule with hairline border and frosted fill,
// 44dp min height; colours come from TermioTokens only.

/** Reply sheet: TermioField in a sheet; the send button emits the trimmed text through [onSend]. */
@Composable
fun TextInputSheet(
    paneLabel: String,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain remember, not a saveable variant, so the draft survives recomposition but starts empty
    // again each time the sheet re-enters composition.
    var text by remember { mutableStateOf("") }
    val fgMuted = TermioTokens.fgMuted()
    val fgInverse = TermioTokens.fgInverse()
    // visible is fixed to true, so the sheet is shown exactly while the caller composes
    // TextInputSheet, and closing only happens through onDismiss.
    TermioSheet(
        title = stringResource(R.string.approval_reply_title, paneLabel),
        visible = true,
        onDismiss = onDismiss,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTagId("approval-reply-sheet"),
        ) {
            TermioField(
                value = text,
                onValueChange = { text = it },
                placeholder = stringResource(R.string.approval_reply_hint),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTagId("approval-reply-field"),
            )
            Spacer(Modifier.height(TermioSpacing.lg))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // Cancel reuses onDismiss directly, so cancelling and dismissing the sheet any
                // other way look the same to the caller.
                TermioButton(
                    role = TermioButtonRole.GHOST,
                    onClick = onDismiss,
                ) {
                    Text(text = stringResource(R.string.common_cancel), color = fgMuted)
                }
                Spacer(Modifier.width(TermioSpacing.sm))
                // The button is disabled while the text is blank, and onClick checks again, so
                // whitespace-only input never reaches onSend; for example, "  yes \n" is sent as
                // "yes".
                TermioButton(
                    role = TermioButtonRole.PRIMARY,
                    disabled = text.isBlank(),
                    onClick = {
                        if (text.isNotBlank()) {
                            onSend(text.trim())
                            // onSend runs before onDismiss, so the caller handles the text before
                            // it is asked to remove the sheet; sending always closes the sheet.
                            onDismiss()
                        }
                    },
                ) {
                    Text(text = stringResource(R.string.approval_send_btn), color = fgInverse)
                }
            }
        }
    }
}

/**
 * Approval pill: a capsule with a frosted fill and a hairline border. The state is shown by the
 * dot; the label only carries a count (>1). The whole pill is the hit target (≥44dp).
 */
@Composable
fun ApprovalPill(
    count: Int,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bgElevated = TermioTokens.bgElevated()
    val borderSoft = TermioTokens.borderSoft()
    val statusWarn = TermioTokens.statusWarn()
    val fgPrimary = TermioTokens.fgPrimary()
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters: clip comes before glassSurface so the frosted fill stays inside the
    // 22dp capsule, the border uses the same shape, and clickable sits before padding so the
    // padded area is part of the hit target.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .glassSurface(bgElevated)
            .border(0.5.dp, borderSoft, shape)
            .clickable { onTap() }
            .padding(horizontal = TermioSpacing.md)
            .testTagId("approval-pill"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TermioStatusDot(kind = TermioStatusDotKind.WARN)
        // A count of 1 or less, including zero or negative values, shows only the dot; a count of
        // 3 shows the dot, a small gap, then "3" in the warning colour.
        if (count > 1) {
            Spacer(Modifier.width(TermioSpacing.sm))
            Text(
                text = count.toString(),
                style = TermioType.headingSm.copy(color = statusWarn),
            )
        }
    }
}
