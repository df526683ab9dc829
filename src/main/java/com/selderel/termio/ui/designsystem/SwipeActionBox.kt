/*
 * Builds a swipe-to-reveal row and the strips of icon buttons shown behind it. SwipeActionBox
 * keeps one horizontal offset in state. Dragging changes it within bounds set by the measured
 * widths of the leading and trailing slots. Releasing picks a SwipeReveal, and settle animates the
 * offset toward it. The strips behind the content fade in as that offset grows. SwipeActionStrip
 * is a ready-made slot whose buttons run their action and then call close on a shared controller;
 * separately, the box settles closed whenever the controller's closeRequest changes to a positive
 * value.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Remembers a [SwipeActionController] for driving a [SwipeActionBox] from outside.
 */
@Composable
fun rememberSwipeActionController(): SwipeActionController =
    remember { SwipeActionController() }

/**
 * A swipe-reveal row. [leading] / [trailing] sit behind [content] and are revealed
 * as it is dragged right / left. Releasing past a threshold settles the row open,
 * otherwise it settles closed. [onRevealChange] is called with each settled state.
 * With [swipeEnabled] false the content is not draggable.
 */
@Composable
internal fun SwipeActionBox(
    modifier: Modifier = Modifier,
    swipeEnabled: Boolean = true,
    controller: SwipeActionController? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onRevealChange: (SwipeReveal) -> Unit = {},
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Foreground offset in pixels. Positive values reveal the leading strip and negative values
    // reveal the trailing one; layout, alpha, drag clamping and release thresholds all read it.
    var offsetPx by remember { mutableFloatStateOf(0f) }
    // Last settled target. It is set at the start of settle, before the animation finishes, so the
    // tap-to-close overlay appears at once.
    var reveal by remember { mutableStateOf(SwipeReveal.CLOSED) }
    // Measured slot widths. They stay 0 until the first onSizeChanged, so before measurement the
    // row cannot move in either direction.
    var leadingWidthPx by remember { mutableFloatStateOf(0f) }
    var trailingWidthPx by remember { mutableFloatStateOf(0f) }

    // Records the target and reports it, then animates offsetPx from its current value to the
    // target's rest position. The rest position is the full leading width, the negative trailing
    // width, or 0.
    fun settle(target: SwipeReveal) {
        reveal = target
        onRevealChange(target)
        val target2 = when (target) {
            SwipeReveal.LEADING -> leadingWidthPx
            SwipeReveal.TRAILING -> -trailingWidthPx
            SwipeReveal.CLOSED -> 0f
        }
        scope.launch {
            // A fresh Animatable seeded with the current offset, so the animation starts from
            // wherever the drag or an earlier animation left the row.
            val anim = Animatable(offsetPx)
            anim.animateTo(target2, tween(durationMillis = 200)) { offsetPx = value }
        }
    }

    // An external close request settles the reveal closed.
    if (controller != null) {
        // Keyed on closeRequest, so the effect reruns each time that value changes. A value of 0
        // or less is ignored, which keeps the initial composition from settling.
        LaunchedEffect(controller.closeRequest) {
            if (controller.closeRequest > 0) settle(SwipeReveal.CLOSED)
        }
    }

    Box(modifier = modifier) {
        // Action strips sit behind the content, revealed as it is dragged aside.
        if (leading != null) {
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.CenterStart,
            ) {
                Box(
                    modifier = Modifier
                        .onSizeChanged { leadingWidthPx = it.width.toFloat() }
                        .graphicsLayer { alpha = if (leadingWidthPx > 0f) (offsetPx / leadingWidthPx).coerceIn(0f, 1f) else 0f },
                ) { leading() }
            }
        }
        if (trailing != null) {
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Box(
                    modifier = Modifier
                        .onSizeChanged { trailingWidthPx = it.width.toFloat() }
                        .graphicsLayer { alpha = if (trailingWidthPx > 0f) (-offsetPx / trailingWidthPx).coerceIn(0f, 1f) else 0f },
                ) { trailing() }
            }
        }

        // The draggable foreground. Offset tracks the finger; pulling past 40% of a
        // strip's width settles open, releasing within it settles closed. Absent
        // entirely when [swipeEnabled] is false.
        val swipeModifier = if (swipeEnabled) {
            Modifier.draggable(
                state = rememberDraggableState { delta ->
                    val hi = if (leading != null) leadingWidthPx else 0f
                    // A missing slot collapses its bound to 0, which blocks dragging toward that
                    // side.
                    val lo = if (trailing != null) -trailingWidthPx else 0f
                    // Clamps the drag so the content never slides past the strip. For example,
                    // with trailing width 80, offset -70 plus delta -30 stops at -80.
                    offsetPx = (offsetPx + delta).coerceIn(lo, hi)
                },
                orientation = Orientation.Horizontal,
                onDragStopped = {
                    val next = when {
                        // The thresholds are checked in order: leading first, then trailing. For
                        // example, with leading width 120, releasing at 50 (over 48) opens the
                        // leading strip, while releasing at 40 closes the row.
                        leading != null && offsetPx > leadingWidthPx * 0.4f -> SwipeReveal.LEADING
                        trailing != null && offsetPx < -trailingWidthPx * 0.4f -> SwipeReveal.TRAILING
                        else -> SwipeReveal.CLOSED
                    }
                    settle(next)
                },
            )
        } else {
            // Without swipe, no drag handling is attached, but the offset still applies, so settle
            // from the controller or the overlay still moves the row.
            Modifier
        }

        Box(
            modifier = Modifier
                .offset { IntOffset(offsetPx.roundToInt(), 0) }
                .then(swipeModifier),
        ) {
            content()
            // Tapping the open row closes it instead of activating the row.
            if (reveal != SwipeReveal.CLOSED) {
                // Composed after content, so it lies on top and takes taps. Indication is null, so
                // closing the row shows no ripple.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { settle(SwipeReveal.CLOSED) },
                        ),
                )
            }
        }
    }
}

/**
 * Icon size used inside a [SwipeActionStrip] icon button.
 */
private val SwipeActionIconSize = 20.dp

/**
 * An edge strip of tinted [IconButton]s for one side of a [SwipeActionBox].
 * [edge] picks which side of the row the strip aligns to. Each action's onClick
 * also closes the [controller].
 */
@Composable
internal fun SwipeActionStrip(
    actions: List<SwipeAction>,
    role: SwipeActionRole,
    edge: SwipeStripEdge,
    controller: SwipeActionController,
    modifier: Modifier = Modifier,
) {
    // Role picks the strip color: error tokens for destructive actions, accent tokens for neutral
    // ones.
    val bg = when (role) {
        SwipeActionRole.DESTRUCTIVE -> TermioTokens.statusErr
        SwipeActionRole.NEUTRAL -> TermioTokens.accent
    }
    val hazeState = LocalHazeState.current
    // The icon tint follows the surface chosen below: the primary foreground on the glass surface,
    // the inverse foreground on a solid background.
    val fg = if (isGlassChromeActive()) TermioTokens.fgPrimary else TermioTokens.fgInverse
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(TermioRadius.md))
            .then(
                if (isGlassChromeActive()) {
                    // On the glass surface, the role color is passed together with a copy at 45%
                    // alpha.
                    Modifier.glassSurface(bg, bg.copy(alpha = 0.45f))
                } else {
                    Modifier.background(bg)
                },
            )
            .padding(horizontal = TermioSpacing.md),
        contentAlignment = if (edge == SwipeStripEdge.LEADING) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button runs its own action first and then asks the controller to close, so the
            // row does not stay open after an action is used.
            actions.forEach { action ->
                IconButton(
                    onClick = {
                        action.onClick()
                        controller.close()
                    },
                    modifier = action.testTag?.let { Modifier.testTagId(it) } ?: Modifier,
                    enabled = action.enabled,
                ) {
                    Icon(
                        imageVector = action.icon,
                        contentDescription = action.contentDescription,
                        modifier = Modifier.size(SwipeActionIconSize),
                        tint = fg,
                    )
                }
            }
        }
    }
}
