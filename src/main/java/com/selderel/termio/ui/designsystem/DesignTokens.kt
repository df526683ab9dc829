package com.selderel.termio.ui.designsystem

/** Alpha applied to disabled content. */
const val TermioDisabledAlpha: Float = 0.38f
