package com.selderel.termio.ui.panes

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
private fun DraggableFloatingIcon(
    storageKey: String,
    containerSizePx: androidx.compose.ui.unit.IntSize,
    imeInsetPx: Float,
    defaultAlignment: Alignment,
    defaultPadding: DpOffset,
    occupiedOffsetsPx: SnapshotStateList<Offset>,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val prefs: SharedPreferences = remember {
        context.getSharedPreferences("termio_floating_positions", 0)
    }
    val iconSizePx = with(density) { 44.dp.toPx() }
    var offsetPx by remember { mutableStateOf<Offset?>(null) }

    LaunchedEffect(containerSizePx, imeInsetPx, storageKey) {
        // Positions are not computed until the container has been measured.
        if (containerSizePx.width > 0 && containerSizePx.height > 0) {
            // Anything other than exactly two parseable floats falls back to the default position.
            val saved = prefs.getString(storageKey, null)
                ?.split(",")
                ?.mapNotNull { it.toFloatOrNull() }
                ?.takeIf { it.size == 2 }
                ?.let { Offset(it[0], it[1]) }
            val defaultX = with(density) { defaultPadding.x.toPx() }
            val defaultY = with(density) { defaultPadding.y.toPx() }

            // 计算默认位置
            val baseOffset = floatingDiscRestingOffset(
                savedFraction = saved,
                stableSizePx = containerSizePx,
                iconSizePx = iconSizePx,
                defaultAlignment = defaultAlignment,
                defaultPaddingXPx = defaultX,
                defaultPaddingYPx = defaultY,
                imeInsetPx = imeInsetPx,
            )

            // 检查碰撞并避让（使用与平常一样的间距）
            val finalOffset = avoidDiscCollision(
                baseOffset,
                occupiedOffsetsPx.toList(),
                iconSizePx,
            )

            // 将当前位置添加到已占用列表，供后续图标避让
            occupiedOffsetsPx.add(finalOffset)
            offsetPx = finalOffset
        }
    }

    // Nothing is drawn until a position has been resolved.
    val resolvedOffset = offsetPx ?: return
    // 减去键盘占用高度后的可见容器尺寸
    val visibleMaxContainerSizePx = androidx.compose.ui.unit.IntSize(
        width = containerSizePx.width,
        height = (containerSizePx.height - imeInsetPx.roundToInt()).coerceAtLeast(0),
    )

    Box(
        modifier = Modifier
            .offset { IntOffset(resolvedOffset.x.roundToInt(), resolvedOffset.y.roundToInt()) }
            .pointerInput(storageKey, containerSizePx, imeInsetPx) {
                val touchSlop = 10.dp.toPx()
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var position = resolvedOffset
                    var totalDrag = Offset.Zero
                    var dragging = false
                    var upTimeMillis = down.uptimeMillis
                    while (true) {
                        // If the original pointer vanishes from the event, the gesture ends as if
                        // released.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        upTimeMillis = change.uptimeMillis
                        if (!change.pressed) break
                        val delta = change.positionChange()
                        totalDrag += delta
                        if (!dragging && totalDrag.getDistance() > touchSlop) {
                            dragging = true
                        }
                        if (dragging) {
                            // Dragging is clamped to the area above the keyboard, so the icon
                            // cannot be dropped underneath it.
                            position = (position + delta).clampToContainer(visibleMaxContainerSizePx, iconSizePx)
                            offsetPx = position
                            // Only drag moves are consumed, so a tap's events still reach other
                            // handlers.
                            change.consume()
                        }
                    }
                    if (dragging) {
                        // 保存相对于容器的位置比例
                        val fractionX = position.x / max(containerSizePx.width - iconSizePx, 1f)
                        val fractionY = position.y / max(containerSizePx.height - iconSizePx, 1f)
                        prefs.edit().putString(storageKey, "$fractionX,$fractionY").apply()
                    } else if (upTimeMillis - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis) {
                        onLongPress()
                    } else {
                        onTap()
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

private fun Offset.clampToContainer(
    containerSizePx: androidx.compose.ui.unit.IntSize,
    iconSizePx: Float,
): Offset = Offset(
        x = x.coerceIn(
            minimumValue = 0f,
            maximumValue = (containerSizePx.width - iconSizePx).coerceAtLeast(0f),
        ),
        y = y.coerceIn(
            minimumValue = 0f,
            maximumValue = (containerSizePx.height - iconSizePx).coerceAtLeast(0f),
        ),
    )
