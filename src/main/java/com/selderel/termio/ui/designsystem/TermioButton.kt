/*
 * Draws the design-system button: colors come from the role, metrics from the size class, and the
 * modifier chain is ordered for touch area and press indication. Content color and text style are
 * installed as composition locals around the content row. Loading hides that row with alpha 0 and
 * overlays a spinner in the same Box, so measurement is unchanged. Disabled dimming is an alpha on
 * the whole Box, so it also covers the background, border and spinner.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Termio button: a rounded surface styled by [role], with the [content] laid out in a centered
 * row. Content color and text style are provided, so a plain `Text(label)` needs no styling.
 *
 * - [disabled]: dimmed to [TermioDisabledAlpha] and not clickable.
 * - [loading]: the content stays laid out but hidden under a spinner, so the width does not
 *   jump; taps are ignored while loading.
 * - [fullWidth]: fills the available width.
 */
@Composable
fun TermioButton(
    role: TermioButtonRole = TermioButtonRole.PRIMARY,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: TermioButtonSize = TermioButtonSize.MD,
    disabled: Boolean = false,
    loading: Boolean = false,
    fullWidth: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Each is assigned exactly once by the exhaustive when below; border stays null for roles
    // drawn without an outline.
    val container: Color
    val contentColor: Color
    val border: Color?
    when (role) {
        TermioButtonRole.PRIMARY -> {
            container = TermioTokens.accent()
            contentColor = TermioTokens.fgOnAccent()
            border = null
        }
        TermioButtonRole.SECONDARY -> {
            container = TermioTokens.bgSunken()
            contentColor = TermioTokens.fgPrimary()
            border = TermioTokens.borderSoft()
        }
        TermioButtonRole.GHOST -> {
            container = Color.Transparent
            contentColor = TermioTokens.accent()
            border = null
        }
        TermioButtonRole.GLASS -> {
            container = TermioTokens.buttonGlassFill()
            contentColor = TermioTokens.fgPrimary()
            border = TermioGlass.hairline()
        }
        TermioButtonRole.DESTRUCTIVE -> {
            container = TermioTokens.statusErr()
            contentColor = TermioTokens.fgOnStatusErr()
            border = null
        }
    }
    // Only SM changes the metrics; MD takes the else branches: md radius, 44dp minimum height,
    // larger padding and the button text style.
    val small = size == TermioButtonSize.SM
    val shape = RoundedCornerShape(if (small) TermioRadius.sm else TermioRadius.md)
    // The small style keeps the button's font weight on the smaller body size.
    val textStyle = if (small) TermioType.bodySm.copy(fontWeight = TermioType.button.fontWeight) else TermioType.button

    // The clickable sits after clip so the press indication follows the rounded shape; padding
    // comes last so the whole surface is the touch area.
    Box(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .defaultMinSize(minHeight = if (small) 32.dp else 44.dp)
            .alpha(if (disabled) TermioDisabledAlpha else 1f)
            .clip(shape)
            .background(container)
            .then(if (border != null) Modifier.border(0.5.dp, border, shape) else Modifier)
            .clickable(enabled = !disabled && !loading, role = Role.Button, onClick = onClick)
            .padding(
                horizontal = if (small) TermioSpacing.md else TermioSpacing.lg,
                vertical = if (small) TermioSpacing.xs else TermioSpacing.sm,
            ),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            ProvideTextStyle(textStyle) {
                // At alpha 0 the row is still measured and laid out, so the Box keeps the label's
                // size while loading.
                Row(
                    modifier = Modifier.alpha(if (loading) 0f else 1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    content = content,
                )
            }
        }
        // Drawn after the row so it sits on top, centered by the Box's contentAlignment and tinted
        // with the role's content color so it stands out against the container.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(TermioIcon.md),
                color = contentColor,
                strokeWidth = 2.dp,
            )
        }
    }
}
