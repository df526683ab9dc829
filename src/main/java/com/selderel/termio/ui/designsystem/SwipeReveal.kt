package com.selderel.termio.ui.designsystem

/** 滑动区当前露出的动作区：关闭、起始侧或末尾侧。 */
internal enum class SwipeReveal { CLOSED, LEADING, TRAILING }
