/*
 * Two small building blocks of the crew screens: a full-width primary button that turns the
 * caller's enabled flag into TermioButton's disabled flag and tags itself for UI tests, and a
 * two-line header that places the project name above a fixed instruction caption, colored by the
 * caller rather than by theme tokens.
 */
package com.selderel.termio.ui.crews

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/** Full-width primary action of a crew screen; shows a spinner while [loading]. */
@Composable
internal fun PrimaryButton(
    label: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    testTag: String,
    onClick: () -> Unit,
) {
    // Taps are already ignored while loading, so an enabled button that is loading never calls
    // onClick.
    TermioButton(
        role = TermioButtonRole.PRIMARY,
        onClick = onClick,
        modifier = Modifier.testTagId(testTag),
        disabled = !enabled,
        loading = loading,
        fullWidth = true,
    ) {
        Text(label)
    }
}

/** First row of the bind list: the project being bound and what to pick. */
@Composable
internal fun CrewSummaryHeader(project: String, fg: Color, muted: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
        Text(project, style = TermioType.headingSm.copy(color = fg))
        Text("Pick one manager and its workers", style = TermioType.caption.copy(color = muted))
    }
}
