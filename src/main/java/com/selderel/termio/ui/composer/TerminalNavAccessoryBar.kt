/*
 * Draws a full-width row of circular icon buttons: one for each TerminalNavKey entry, in
 * declaration order, then buttons for image, camera (optional) and file attachments. Every button
 * fires a tap haptic and then calls its callback. All buttons share the same weighted,
 * width-capped sizing, so the row spreads them evenly. TerminalNavKeyButton draws a painter or
 * vector icon under a press-scale highlight, and the private iconRes and labelRes extensions give
 * each key its drawable and its accessibility label. The predicates at the end turn the
 * control-keys setting and the collapsed state into visibility flags.
 */
package com.selderel.termio.ui.composer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.PressScaleIndication
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioRow
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.designsystem.rememberTermioHaptics

/**
 * Scale passed to PressScaleIndication for a held button; a value below 1 shrinks the button while
 * it is pressed.
 */
const val TerminalNavKeyPressedScale = 0.88f

/**
 * Semantics key that carries the ImageVector name. Only vector-based buttons set it, so the
 * painter-based key buttons have no value for it.
 */
val TerminalNavIconName = SemanticsPropertyKey<String>("TerminalNavIconName")
var SemanticsPropertyReceiver.terminalNavIconName by TerminalNavIconName

@Composable
fun TerminalNavAccessoryBar(
    onKey: (TerminalNavKey) -> Unit,
    onImage: () -> Unit = {},
    onCamera: (() -> Unit)? = null,
    onFile: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // One haptics instance serves every button's click lambda in this bar.
    val haptics = rememberTermioHaptics()
    // Read once here and passed as the tint to every button, so all icons share the same muted
    // color.
    val fgMuted = TermioTokens.fgMuted()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .testTagId("terminalNavAccessoryBar"),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // SpaceEvenly shares out the width that the capped buttons leave unused.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = TermioSpacing.sm),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button gets weight(1f), which gives it an equal share of the row, but widthIn
            // caps it at standardMinHeight. When the row is wide, the buttons stay no wider than
            // they are tall. The row holds 10 buttons with a camera callback and 9 without one.
            TerminalNavKey.entries.forEach { key ->
                TerminalNavKeyButton(
                    onClick = {
                        haptics.tap()
                        onKey(key)
                    },
                    label = stringResource(key.labelRes),
                    testTag = key.testTag,
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(max = TermioRow.standardMinHeight)
                        .height(TermioRow.standardMinHeight),
                    painter = painterResource(key.iconRes),
                    tint = fgMuted,
                    size = TermioIcon.lg,
                )
            }
            // The image button is always shown; if the caller gives no callback, tapping it runs
            // the default empty lambda.
            TerminalNavKeyButton(
                onClick = {
                    haptics.tap()
                    onImage()
                },
                label = stringResource(R.string.term_send_image),
                testTag = "terminalNavAttachment.image",
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = TermioRow.standardMinHeight)
                    .height(TermioRow.standardMinHeight),
                vector = Icons.Filled.Image,
                tint = fgMuted,
                size = TermioIcon.lg,
            )
            // A null onCamera removes the camera button entirely, and the other weighted buttons
            // then share its space.
            if (onCamera != null) {
                TerminalNavKeyButton(
                    onClick = {
                        haptics.tap()
                        onCamera()
                    },
                    label = stringResource(R.string.camera_take_photo),
                    testTag = "terminalNavAttachment.camera",
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(max = TermioRow.standardMinHeight)
                        .height(TermioRow.standardMinHeight),
                    vector = Icons.Filled.CameraAlt,
                    tint = fgMuted,
                    size = TermioIcon.lg,
                )
            }
            // Like the image button, the file button is always present, even when onFile keeps its
            // empty default.
            TerminalNavKeyButton(
                onClick = {
                    haptics.tap()
                    onFile()
                },
                label = stringResource(R.string.term_send_file),
                testTag = "terminalNavAttachment.file",
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = TermioRow.standardMinHeight)
                    .height(TermioRow.standardMinHeight),
                vector = Icons.Filled.AttachFile,
                tint = fgMuted,
                size = TermioIcon.lg,
            )
        }
    }
}

@Composable
private fun TerminalNavKeyButton(
    onClick: () -> Unit,
    label: String,
    testTag: String,
    modifier: Modifier = Modifier,
    painter: Painter? = null,
    vector: ImageVector? = null,
    tint: Color,
    size: Dp,
) {
    // Remembered so that the indication and the clickable watch the same press events across
    // recompositions.
    val source = remember { MutableInteractionSource() }
    // In glass chrome the highlight uses the accent color, otherwise the muted foreground; both
    // are set to 20% alpha.
    val rippleColor = if (isGlassChromeActive()) {
        TermioTokens.accent().copy(alpha = 0.20f)
    } else {
        TermioTokens.fgMuted().copy(alpha = 0.20f)
    }
    // Keyed on rippleColor, so a theme change that alters the color builds a new indication;
    // without the key, the old color would stay.
    val indication = remember(rippleColor) {
        PressScaleIndication(
            pressedScale = TerminalNavKeyPressedScale,
            highlightColor = rippleColor,
            cornerRadius = TermioRow.standardMinHeight / 2,
        )
    }
    // The clickable passes indication = null, so only the custom PressScaleIndication draws
    // feedback, and it reads presses from the shared source. Because it is applied before clip,
    // its drawing is not clipped by CircleShape; it shapes itself through cornerRadius, which is
    // half of standardMinHeight.
    val clickModifier = modifier
        .indication(source, indication)
        .clip(CircleShape)
        .clickable(
            interactionSource = source,
            indication = null,
            onClick = onClick,
        )
        .testTagId(testTag)
    // The icon-name semantics is added only for vector icons, since a Painter has no name to
    // expose.
    val finalModifier = if (vector != null) {
        clickModifier.semantics { terminalNavIconName = vector.name }
    } else {
        clickModifier
    }
    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.Center,
    ) {
        val currentPainter = painter
        val currentVector = vector
        // If both painter and vector are given, the painter wins. If neither is given, the button
        // is an empty clickable circle with no icon.
        if (currentPainter != null) {
            Icon(
                painter = currentPainter,
                contentDescription = label,
                modifier = Modifier.size(size),
                tint = tint,
            )
        } else if (currentVector != null) {
            Icon(
                imageVector = currentVector,
                contentDescription = label,
                modifier = Modifier.size(size),
                tint = tint,
            )
        }
    }
}

/**
 * This is an exhaustive when over the enum, used as an expression, so a new TerminalNavKey entry
 * will not compile until it is mapped here and in labelRes.
 */
private val TerminalNavKey.iconRes: Int
    get() = when (this) {
        TerminalNavKey.ESCAPE -> R.drawable.ic_nav_escape
        TerminalNavKey.UP -> R.drawable.ic_nav_up
        TerminalNavKey.DOWN -> R.drawable.ic_nav_down
        TerminalNavKey.LEFT -> R.drawable.ic_nav_left
        TerminalNavKey.RIGHT -> R.drawable.ic_nav_right
        TerminalNavKey.ENTER -> R.drawable.ic_nav_enter
        TerminalNavKey.DELETE -> R.drawable.ic_nav_delete
    }

/**
 * The string resolved here becomes the icon's contentDescription, which is what accessibility
 * services read out.
 */
private val TerminalNavKey.labelRes: Int
    get() = when (this) {
        TerminalNavKey.ESCAPE -> R.string.nav_key_escape
        TerminalNavKey.UP -> R.string.nav_key_up
        TerminalNavKey.DOWN -> R.string.nav_key_down
        TerminalNavKey.LEFT -> R.string.nav_key_left
        TerminalNavKey.RIGHT -> R.string.nav_key_right
        TerminalNavKey.ENTER -> R.string.nav_key_enter
        TerminalNavKey.DELETE -> R.string.nav_key_delete
    }

fun shouldShowControlKeyBall(
    showTerminalControlKeys: Boolean,
    collapsed: Boolean,
): Boolean = false

/**
 * True only when the setting is on and the bar is not collapsed; for example, (true, true) gives
 * false and (true, false) gives true.
 */
fun shouldShowControlKeyBar(
    showTerminalControlKeys: Boolean,
    collapsed: Boolean,
): Boolean = showTerminalControlKeys && !collapsed

/**
 * Same rule as shouldShowControlKeyBar, so the keys and the bar appear and disappear together.
 */
fun shouldShowControlKeyKeys(
    showTerminalControlKeys: Boolean,
    collapsed: Boolean,
): Boolean = showTerminalControlKeys && !collapsed

/**
 * Depends only on the setting and ignores the collapsed state, so the toggle stays visible while
 * the bar is collapsed.
 */
fun shouldShowControlKeyToolbarToggle(
    showTerminalControlKeys: Boolean,
): Boolean = showTerminalControlKeys
