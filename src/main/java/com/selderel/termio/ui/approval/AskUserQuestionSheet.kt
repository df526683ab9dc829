/*
 * Renders the first question of an agent's AskUserQuestion call as tappable option cards inside a
 * sheet and reports the choice through onSubmit. A single-select question submits on the first
 * tap. A multi-select question collects indices in the remembered picked list, keyed to the tool
 * use id, and sends them from the Send button in ascending order. The sheet never hides itself,
 * because visible is fixed to true, so the caller removes it from composition. Any submitError the
 * caller passes is shown below the options.
 */
package com.selderel.termio.ui.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/**
 * Question card of an agent's AskUserQuestion tool call. The relay takes one answer per call, so
 * the card answers the first question: a single-select question is answered by tapping an option,
 * a multi-select one by picking options and tapping Send. [onSubmit] gets the tool use id, the
 * first picked option index and all picked indices; closing the sheet calls [onDismiss].
 */
@Composable
fun AskUserQuestionSheet(
    question: AskUserQuestion,
    paneLabel: String,
    onSubmit: (String, Int, List<Int>) -> Unit,
    onDismiss: () -> Unit,
    submitError: String?,
) {
    // The call needs at least one question, since first() throws NoSuchElementException on an
    // empty list; any later questions are never shown.
    val item = question.questions.first()
    // Picks start empty for every new question.
    var picked by remember(question.toolUseId) { mutableStateOf<List<Int>>(emptyList()) }
    // Because visible is always true, the sheet stays up until the caller stops composing it, even
    // after a single-select tap has already submitted.
    TermioSheet(
        title = item.header,
        visible = true,
        onDismiss = onDismiss,
        closeTestTag = "ask-user-question-close",
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().testTagId("ask-user-question-sheet"),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        ) {
            Text(text = paneLabel, style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
            Text(text = item.question, style = TermioType.body.copy(color = TermioTokens.fgPrimary()))
            Text(
                text = stringResource(R.string.approval_tap_option),
                style = TermioType.caption.copy(color = TermioTokens.fgSecondary()),
            )
            // The index reported to onSubmit is the option's position in item.options, so the
            // caller must map it back against the same list order.
            item.options.forEachIndexed { index, option ->
                val selected = index in picked
                val shape = RoundedCornerShape(TermioRadius.sm)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(shape)
                        .background(if (selected) TermioTokens.accentSoft() else TermioTokens.bgElevated())
                        .border(1.dp, if (selected) TermioTokens.accent() else TermioTokens.borderSoft(), shape)
                        .clickable {
                            if (item.multiSelect) {
                                // Toggling removes the index if present and appends it otherwise,
                                // so each index appears at most once and the list keeps tap order.
                                // For example, tapping option 2 then option 0 gives [2, 0]; the
                                // Send button sorts it later.
                                picked = if (selected) picked - index else picked + index
                            } else {
                                // A single-select tap reports the same index as both the first
                                // pick and the only pick, for example (id, 1, [1]), and never
                                // touches picked.
                                onSubmit(question.toolUseId, index, listOf(index))
                            }
                        }
                        .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                        .testTagId("ask-user-question-option-$index"),
                ) {
                    Text(text = option.label, style = TermioType.body.copy(color = TermioTokens.fgPrimary()))
                    option.description?.let {
                        Text(text = it, style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
                    }
                }
            }
            // The error sits under the options, so it stays visible next to the choices the user
            // may retry.
            if (submitError != null) {
                Text(
                    text = submitError,
                    style = TermioType.caption.copy(color = TermioTokens.statusErr()),
                    modifier = Modifier.testTagId("ask-user-question-error"),
                )
            }
            // Only multi-select questions get a Send button; single-select ones submit straight
            // from the option tap.
            if (item.multiSelect) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // The button is disabled while nothing is picked, and onClick checks again
                    // before sending. For example, picked [2, 0] sorts to [0, 2] and calls
                    // onSubmit(id, 0, [0, 2]).
                    TermioButton(
                        role = TermioButtonRole.PRIMARY,
                        disabled = picked.isEmpty(),
                        onClick = {
                            val sorted = picked.sorted()
                            if (sorted.isNotEmpty()) onSubmit(question.toolUseId, sorted.first(), sorted)
                        },
                        modifier = Modifier.testTagId("ask-user-question-send"),
                    ) {
                        Text(stringResource(R.string.approval_send_btn))
                    }
                }
            }
        }
    }
}
