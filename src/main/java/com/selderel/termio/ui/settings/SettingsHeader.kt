/*
 * Draws the top row of a settings sub-page: a back button that calls onBack and a bold title,
 * spaced by sm and padded to the screen gutter. TipsGuideScreen places it above its scrolling
 * content, so it stays put while that page scrolls.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.ui.designsystem.TermioIcons
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/** Top bar of a settings sub-page: a back button and the page title. */
@Composable
fun SettingsHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.sm)
            .testTagId("settings-header"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTagId("settings-back")) {
            // The right chevron is turned 180 degrees in its graphics layer so it points back,
            // drawn at 16 dp in the muted colour.
            Icon(
                imageVector = TermioIcons.ChevronRight,
                contentDescription = "Back",
                tint = TermioTokens.fgMuted,
                modifier = Modifier.size(16.dp).graphicsLayer { rotationZ = 180f },
            )
        }
        // Weight 1 gives the title all the width left after the button.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary, fontWeight = FontWeight.Bold),
        )
    }
}
