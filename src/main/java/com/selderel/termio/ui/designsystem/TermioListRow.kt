/*
 * Draws a full-width list row made of an optional left icon, a text column with one or two lines,
 * and an optional trailing slot, plus a thin divider to place between rows. Press state flows from
 * a remembered interaction source into an animated background colour, so only rows with a click
 * handler ever turn sunken. Theme colours are read once at the top and shared by the icon and both
 * text lines.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 统一列表行："左图标 + 中文本(双行) + 右元素"模式的原语。
 *
 * [minHeight] / [verticalPadding] 默认取 [TermioRow] 标准，[primaryStyle] 默认
 * [TermioType.headingSm]。
 *
 * 持久底色由调用方经 [modifier] 传 .background(...)。
 */
@Composable
fun TermioListRow(
    primary: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    iconSize: Dp? = null,
    secondary: String? = null,
    primaryColor: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
    minHeight: Dp = TermioRow.standardMinHeight,
    verticalPadding: Dp = TermioRow.standardVerticalPadding,
    primaryStyle: TextStyle = TermioType.headingSm,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The same source is passed to clickable below, so its presses drive isPressed; remember keeps
    // it across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value
    val bgSunken = TermioTokens.bgSunken()
    val fgPrimary = TermioTokens.fgPrimary()
    val fgSecondary = TermioTokens.fgSecondary()
    // The target stays Transparent unless the row is both pressed and clickable: tapping a row
    // that has onClick fades it to bgSunken over 150 ms, and it fades back on release.
    val rowBg by animateColorAsState(
        // 可点击行按压态整行 sunken；不可点击 Transparent 恒定。
        targetValue = if (!isPressed || onClick == null) Color.Transparent else bgSunken,
        animationSpec = tween(150),
        label = "row-bg",
    )

    // The background is applied after the caller's modifier, so when sunken it paints over any
    // background passed in. It comes before the padding, so the colour and the touch area cover
    // the padded edges too. minHeight is only a floor, so taller text still grows the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minHeight)
            .background(rowBg)
            .then(
                if (onClick != null) {
                    // indication = null removes the default ripple, leaving the animated
                    // background as the only press feedback.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else Modifier,
            )
            .padding(horizontal = TermioSpacing.md, vertical = verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // With iconSize set, the box fixes only the width while the glyph stays TermioIcon.md
            // and is centred, so a wider iconSize adds side space around the same-size icon.
            Box(
                modifier = if (iconSize != null) Modifier.width(iconSize) else Modifier.size(TermioIcon.md),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription leaves the icon out of accessibility output as
                // decorative.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(TermioIcon.md),
                    // 列表图标用次色 fgSecondary。
                    tint = fgSecondary,
                )
            }
            Spacer(Modifier.width(TermioSpacing.sm))
        }
        // weight(1f) gives the text all width left after the icon and trailing slot, which pushes
        // trailing to the end edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 默认主文 fgPrimary；调用方传 primaryColor 时用其色。
            Text(
                text = primary,
                style = primaryStyle.copy(
                    color = if (primaryColor != Color.Unspecified) primaryColor else fgPrimary,
                ),
            )
            // secondary 用 bodySm + fgSecondary。
            secondary?.let {
                Text(
                    text = it,
                    style = TermioType.bodySm.copy(
                        color = fgSecondary,
                    ),
                )
            }
        }
        // The spacer is added only with trailing content, so rows without it have no gap at the
        // end.
        if (trailing != null) {
            Spacer(Modifier.width(TermioSpacing.sm))
            trailing()
        }
    }
}

@Composable
fun TermioListDivider(modifier: Modifier = Modifier) {
    // Caller modifiers run first, so any padding they add insets the 0.5 dp borderSoft line rather
    // than widening it.
    Spacer(modifier.fillMaxWidth().height(0.5.dp).background(TermioTokens.borderSoft()))
}
