/*
 * Lays out a tab page as a header above a content area that fills the remaining height, and fades
 * in a backdrop behind the header as the content scrolls. A nested-scroll connection turns the
 * scroll distance the content consumed into a 0 to 1 progress value. That value is stored in a
 * MutableFloatState supplied through LocalTabHeaderMaterialProgress, and the same state is read
 * during composition to choose the backdrop's alpha. If no state is provided, scrolling is not
 * tracked and no backdrop is drawn.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.selderel.termio.ui.testTagId

/**
 * Shared progress state between a provider and each TermioTabPage below it; the default null turns
 * the backdrop off.
 */
val LocalTabHeaderMaterialProgress: ProvidableCompositionLocal<MutableFloatState?> =
    compositionLocalOf<MutableFloatState?> { null }

/**
 * Maps a scroll offset to an opacity clamped to 0..1, e.g. 6px over a 12px fade distance gives
 * 0.5.
 */
fun tabHeaderMaterialOpacity(scrollOffsetPx: Float, fadeDistancePx: Float): Float =
    (scrollOffsetPx / fadeDistancePx).coerceIn(0f, 1f)

@Composable
fun TermioTabPage(
    modifier: Modifier = Modifier,
    header: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val headerMaterialProgress = LocalTabHeaderMaterialProgress.current
    val fadeDistancePx = with(LocalDensity.current) { 12.dp.toPx() }
    // Keyed on the state and the pixel distance, so a new state or a density change rebuilds the
    // connection.
    val nestedScrollConnection = remember(headerMaterialProgress, fadeDistancePx) {
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                headerMaterialProgress?.run {
                    // Converts progress back to pixels and subtracts the consumed delta, clamped
                    // to the fade distance: at 12px, progress 0.25 is 3px, and consumed.y of -6
                    // gives 9px, so 0.75.
                    floatValue = (floatValue * fadeDistancePx - consumed.y)
                        .coerceIn(0f, fadeDistancePx) / fadeDistancePx
                }
                // Only observes the scroll, so nothing is taken from what parents receive.
                return Offset.Zero
            }
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .nestedScroll(nestedScrollConnection),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // The backdrop is drawn before the header column, so it sits behind it, and only while
            // progress is above zero.
            headerMaterialProgress
                ?.floatValue
                ?.takeIf { it > 0f }
                ?.let { progress ->
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .tabHeaderBackdrop(progress),
                    )
                }
            Column(modifier = Modifier.fillMaxWidth().testTagId("tab-page-header")) {
                header()
            }
        }
        // weight(1f) gives the content whatever height the header leaves.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .testTagId("tab-page-content"),
        ) {
            content()
        }
    }
}

@Composable
fun Modifier.tabHeaderBackdrop(alpha: Float): Modifier =
    graphicsLayer(alpha = alpha, compositingStrategy = CompositingStrategy.Offscreen)
        .glassSurface(TermioTokens.bgElevated)
        .drawWithCache {
            // Fades the backdrop out towards its bottom edge.
            val fadeBrush = Brush.verticalGradient(
                0f to Color.Black,
                0.82f to Color.Black,
                1f to Color.Transparent,
            )
            // Offscreen compositing confines the DstIn mask to this layer, keeping the backdrop
            // only where the gradient is opaque.
            onDrawWithContent {
                drawContent()
                drawRect(brush = fadeBrush, blendMode = BlendMode.DstIn)
            }
        }
