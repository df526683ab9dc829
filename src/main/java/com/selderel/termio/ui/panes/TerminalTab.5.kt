package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.ui.designsystem.TermioGlass
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.floatingDiscSurface

private val FLOATING_DISC_VISIBLE_SIZE = TermioGlass.floatingDiscVisibleSize

// Mini grid that shows the panes of a floating pane as small dots,
// at most three rows, with the selected pane in the accent colour.
@Composable
private fun FloatingPaneMiniGrid(panes: List<PaneEntry>, selectedPaneId: String?) {
    val t = TermioTokens
    t.bgElevated
    val frag = 3
    Box(
        modifier = Modifier
            .size(FLOATING_DISC_VISIBLE_SIZE)
            .clip(CircleShape)
            .floatingDiscSurface()
            .border(0.5.dp, t.borderSoft.copy(alpha = 0.35f), CircleShape),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // With zero or one pane, a single accent square is shown whatever selectedPaneId is, so an
        // empty list still draws the disc.
        if (panes.size <= 1) {
            Box(
                Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(t.accent),
            )
        } else {
            // Two to four panes fit a 2×2 grid. Five or more use three columns, so 7 panes give
            // rows of 3, 3 and 1.
            val cols = if (panes.size <= 4) 2 else 3
            // Rows are capped at frag (three), so at most nine dots are drawn. For example, 12
            // panes in 3 columns make rows of 3, 3, 3 and 3, and the last three panes get no dot.
            val rows = panes.chunked(cols).take(frag)
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                rows.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.Top,
                    ) {
                        row.forEach { p ->
                            val selected = p.paneId == selectedPaneId
                            Box(
                                Modifier
                                    .size(7.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(
                                        if (selected) t.accent else t.fgMuted.copy(alpha = 0.4f),
                                    ),
                            )
                        }
                    }
                }
            }
        }
    }
}
