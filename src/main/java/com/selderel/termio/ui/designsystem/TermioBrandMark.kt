/*
 * Draws the app logo at a caller-given square size inside a rounded, shadowed, faintly bordered
 * frame, optionally with a centered "Termio" label below; the color parameter styles only the
 * label, while the border always uses the primary foreground token.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R

/**
 * 品牌标志：使用 app_logo，以圆角容器统一边界和阴影。
 */
@Composable
fun TermioBrandMark(
    size: Dp,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
    color: Color = TermioTokens.fgPrimary,
    fontSize: Float = 40f,
    cornerRadius: Dp = TermioRadius.xl,
) {
    // One shape is shared by shadow, clip and border, so all three follow the same corner radius.
    val shape = RoundedCornerShape(cornerRadius)
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null contentDescription marks the logo as decorative for accessibility services;
        // shadow precedes clip in the chain so the clip does not cut the shadow off.
        Image(
            painter = painterResource(id = R.drawable.app_logo),
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .shadow(8.dp, shape)
                .clip(shape)
                .border(0.5.dp, TermioTokens.fgPrimary.copy(alpha = 0.06f), shape),
            contentScale = ContentScale.Fit,
        )
        // When showLabel is false, no spacer or text is emitted, so the column is only as tall as
        // size.
        if (showLabel) {
            // fontSize is a plain Float converted to sp, so the default 40f renders at 40sp and
            // scales with the user's font setting.
            Spacer(Modifier.height(TermioSpacing.lg))
            Text(
                text = "Termio",
                color = color,
                fontSize = fontSize.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
