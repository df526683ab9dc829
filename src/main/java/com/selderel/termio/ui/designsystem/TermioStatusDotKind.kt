package com.selderel.termio.ui.designsystem

/** 状态点语义。 */
enum class TermioStatusDotKind { OK, WARN, ERR, INFO, PAUSE }
