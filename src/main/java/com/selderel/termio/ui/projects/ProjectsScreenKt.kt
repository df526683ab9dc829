package com.selderel.termio.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.isAgentPane
import com.selderel.termio.ui.crews.crewStatusDotColor
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.isGlassChromeActive

// ────────────────────────────────────────────────────────────────────────────
// Avatar dot — status-coloured circle with first letter/glyph
// ────────────────────────────────────────────────────────────────────────────

@Composable
private fun AvatarDot(row: SessionRow, isEditor: Boolean) {
    val bg = TermioTokens.fgInverse()
    val activeRing = TermioTokens.accent()
    val dotColor = crewStatusDotColor(row, false)

    // An editor row always shows "M", even if it is an agent pane. Other agent panes show the
    // agent's first character uppercased, so an empty agent name gives an empty glyph.
    val glyph = when {
        isEditor -> "M"
        !row.isAgentPane -> ">_"
        else -> row.agent.take(1).uppercase()
    }
    // With glass chrome on, the status colour is drawn at 62% alpha.
    val glass = isGlassChromeActive()

    // The ring is added only for the editor. The background comes after the clip, so the status
    // colour fills the circle rather than the square bounds.
    Box(
        modifier = Modifier
            .size(TermioSpacing.xl)
            .then(
                if (isEditor) Modifier.border(1.5.dp, activeRing, CircleShape)
                else Modifier,
            )
            .clip(CircleShape)
            .background(if (glass) dotColor.copy(alpha = 0.62f) else dotColor),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = glyph,
            style = TermioType.caption.copy(color = bg, fontWeight = FontWeight.Bold),
        )
    }
}
