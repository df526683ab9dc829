/*
 * Draws a centered empty-state block: a muted icon, a title, a description and, when asked for, a
 * secondary action button. Colors come from TermioTokens and spacing from TermioSpacing, and the
 * type styles are copied with a token color.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selderel.termio.ui.testTagId

@Composable
fun TermioEmpty(
    icon: ImageVector,
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    actionTestTag: String? = null,
) {
    // Each color is read once and reused below; fgSecondary serves both the description and the
    // button label.
    val fgPrimary = TermioTokens.fgPrimary()
    val fgSecondary = TermioTokens.fgSecondary()
    val fgMuted = TermioTokens.fgMuted()
    // The caller's modifier is applied first, then fill and horizontal padding. With fillMaxSize
    // and Arrangement.Center, the group sits in the middle of all available height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = TermioSpacing.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This matches the xxxl spacer at the bottom, so the group stays balanced around the
        // center. Removing only one spacer shifts the content off center.
        Spacer(modifier = Modifier.height(TermioSpacing.xxxl))
        // The icon has no content description, so accessibility services skip it and read the
        // title and description text instead.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = fgMuted,
        )
        Spacer(modifier = Modifier.height(TermioSpacing.lg))
        // copy replaces only the color and keeps the rest of the headingMd style.
        Text(
            text = title,
            style = TermioType.headingMd.copy(color = fgPrimary),
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(TermioSpacing.sm))
        Text(
            text = description,
            style = TermioType.bodySm.copy(color = fgSecondary),
            textAlign = TextAlign.Center,
        )
        // The action button is shown only when both a label and a handler are given.
        if (actionLabel != null && onAction != null) {
            Spacer(modifier = Modifier.height(TermioSpacing.xl))
            TermioButton(
                onClick = onAction,
                role = TermioButtonRole.SECONDARY,
                modifier = if (actionTestTag != null) Modifier.testTagId(actionTestTag) else Modifier,
            ) {
                // The label uses fgSecondary whatever button role is chosen.
                Text(
                    text = actionLabel,
                    style = TermioType.headingSm.copy(color = fgSecondary),
                )
            }
        }
        Spacer(modifier = Modifier.height(TermioSpacing.xxxl))
    }
}
