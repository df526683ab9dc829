package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.testTagId

/** Floating alert disc shown while approvals are pending; adds a count badge when more than one is waiting. */
@Composable
private fun FloatingApprovalDisc(
    pendingCount: Int
) {
    val ext = TermioTokens
    // The clip comes before glassSurface and the border, so the fill is confined to the 44dp
    // circle.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .glassSurface(ext.bgElevated.copy(alpha = 0.20f))
            .border(
                width = 0.5.dp,
                color = ext.borderSoft.copy(alpha = 0.35f),
                shape = CircleShape
            )
            .testTagId("approval-pill"),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.NotificationsActive,
            contentDescription = stringResource(R.string.approval_permission_needed),
            modifier = Modifier.size(20.dp),
            tint = ext.statusWarn
        )
        // The badge appears only for two or more approvals. A single approval shows just the icon,
        // and zero or a negative count adds no badge, although the disc itself still renders.
        if (pendingCount > 1) {
            // The badge is shifted 2dp right and 2dp up from the top-end corner, still inside the
            // parent's circular clip.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-2).dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(ext.statusWarn),
                contentAlignment = Alignment.Center
            ) {
                // The full count is printed with no cap, so multi-digit values must fit the 16dp
                // disc.
                Text(
                    text = pendingCount.toString(),
                    style = TermioType.caption.copy(
                        color = ext.fgInverse
                    )
                )
            }
        }
    }
}
