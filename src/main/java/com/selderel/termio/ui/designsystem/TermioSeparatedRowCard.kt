/*
 * Draws a full-width rounded panel around any content. In glass mode the surface is drawn by
 * glassSurface; otherwise it is a flat elevated background with a hairline outline, and the
 * rounded clip applies to both.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * 表层（surface container）分组行容器。
 *
 * 成组行共享 `TermioRadius.md` 圆角 + 表层背景 + 0.5dp 圆角描边；
 * 玻璃模式下改用 `glassSurface` 绘制表层。
 *
 * @param modifier 外层 modifier；组件自身会补 `fillMaxWidth()` 并按圆角裁剪。
 * @param content 组内内容，放在 Box 中（左上对齐）。
 */
@Composable
fun TermioSeparatedRowCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(TermioRadius.md)
    val surface = TermioTokens.bgElevated
    val outline = TermioTokens.borderSoft
    val haze = LocalHazeState.current
    // 玻璃模式下由 glassSurface 绘制表层，否则手动画背景与描边
    val surfaceMod = if (isGlassChromeActive()) {
        Modifier.glassSurface(surface)
    } else {
        Modifier
            .background(surface)
            .drawBehind {
                // The corner radius is the same TermioRadius.md as the clip shape, converted to
                // pixels in this draw scope, so the stroke follows the rounded edge.
                drawRoundRect(
                    color = outline,
                    cornerRadius = CornerRadius(TermioRadius.md.toPx()),
                    style = Stroke(width = 0.5.dp.toPx()),
                )
            }
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .then(surfaceMod),
    ) {
        content()
    }
}
