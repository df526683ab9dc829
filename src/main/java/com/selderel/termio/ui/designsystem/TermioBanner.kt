/*
 * Picks three colors (background, border, icon tint) from the banner kind, then draws a full-width
 * rounded row. Its children are laid out in order: icon, text, action button and dismiss button.
 * The text absorbs the width left over by the others, so the banner stays one line tall whatever
 * its text length.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selderel.termio.R

/**
 * Single-line status banner with an optional leading [icon], an optional action
 * button and an optional dismiss button. The [kind] selects the background,
 * border and icon tint.
 */
@Composable
fun TermioBanner(
    text: String,
    kind: TermioBannerKind = TermioBannerKind.NEUTRAL,
    icon: ImageVector? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    actionModifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(TermioRadius.sm)
    // Declared without values; every branch of the when below must assign all three, or the
    // compiler rejects the later reads.
    val bg: Color
    val border: Color
    val iconTint: Color
    when (kind) {
        TermioBannerKind.NEUTRAL -> {
            iconTint = TermioTokens.fgSecondary()
            bg = TermioTokens.bgElevated()
            border = TermioTokens.borderSoft()
        }
        TermioBannerKind.INFO -> {
            val info = TermioTokens.statusInfo()
            iconTint = info
            // INFO takes its background and border from the accent tokens, so only the icon tint
            // uses the info status color.
            bg = TermioTokens.accentSoft()
            border = TermioTokens.accent()
        }
        TermioBannerKind.WARN -> {
            val warn = TermioTokens.statusWarn()
            iconTint = warn
            // WARN and ERROR build the fill from the status color at 20% opacity, while the border
            // and icon use the same color fully opaque.
            bg = warn.copy(alpha = 0.20f)
            border = warn
        }
        TermioBannerKind.ERROR -> {
            val err = TermioTokens.statusErr()
            iconTint = err
            bg = err.copy(alpha = 0.20f)
            border = err
        }
    }

    // The clip comes before the background so the fill follows the rounded corners. The border
    // reuses the same shape. The padding comes last so it sits inside the colored area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .border(0.5.dp, border, shape)
            // The dismiss button brings its own spacing at the end edge.
            .padding(
                start = TermioSpacing.md,
                top = TermioSpacing.sm,
                end = if (onDismiss != null) 0.dp else TermioSpacing.md,
                bottom = TermioSpacing.sm,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The 16dp size includes the end padding, so the glyph itself is drawn narrower by
            // that spacing rather than being pushed away from the text. A null description marks
            // it as decorative.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp).padding(end = TermioSpacing.sm),
                tint = iconTint,
            )
        }
        // weight(1f) gives the text only the width the other children leave over, and ellipsis
        // with one line keeps long text from wrapping.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = TermioType.caption.copy(color = TermioTokens.fgPrimary()),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A label without a callback, or a callback without a label, shows no button.
        // actionModifier reaches only this button.
        if (actionLabel != null && onAction != null) {
            TermioButton(
                role = TermioButtonRole.GHOST,
                size = TermioButtonSize.SM,
                onClick = onAction,
                modifier = actionModifier,
            ) {
                Text(
                    text = actionLabel,
                    color = TermioTokens.accent(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        if (onDismiss != null) {
            IconButton(
                onClick = onDismiss,
            ) {
                // This close icon carries a string-resource description because it is the banner's
                // only interactive icon.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.pane_dismiss),
                    modifier = Modifier.size(16.dp),
                    tint = TermioTokens.fgSecondary(),
                )
            }
        }
    }
}
