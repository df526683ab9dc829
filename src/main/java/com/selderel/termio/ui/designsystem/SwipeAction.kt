package com.selderel.termio.ui.designsystem

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 一个可显示在滑动区中的动作。
 *
 * @param contentDescription 无障碍标签。
 * @param onClick 点击动作时执行的回调。
 * @param testTag 可选的稳定测试锚点。
 */
internal data class SwipeAction(
  val icon: ImageVector,
  val contentDescription: String,
  val enabled: Boolean = true,
  val testTag: String? = null,
  val onClick: () -> Unit,
)
