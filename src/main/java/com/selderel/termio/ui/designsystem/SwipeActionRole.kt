package com.selderel.termio.ui.designsystem

/** 滑动动作的语义角色。 */
internal enum class SwipeActionRole { DESTRUCTIVE, NEUTRAL }
