/*
 * Draws a 56 dp rounded square with a centred plus icon that runs the supplied callback when
 * tapped, meant to be placed as an item of a lazy list.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioRadius

internal class FeedbackImageAddTile(
    private val bgSunken: Color,
    private val borderSoft: Color,
    private val onAddMore: () -> Unit,
    private val fgSecondary: Color,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Order matters here: clip comes before background and clickable so the fill and the touch
        // ripple both stay inside the rounded corners, and the border uses the same shape so it
        // follows them.
        val addModifier =
            Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(bgSunken)
                .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
                .clickable(onClick = onAddMore)
                .testTagId("feedback-image-add-more")
        Box(
            modifier = addModifier,
            contentAlignment = Alignment.Center,
        ) {
            // The 20 dp icon sits centred in the 56 dp tile, leaving 18 dp on each side, and is
            // treated as decorative through a null content description.
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                tint = fgSecondary,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
