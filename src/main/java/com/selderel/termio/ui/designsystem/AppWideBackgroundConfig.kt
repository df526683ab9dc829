package com.selderel.termio.ui.designsystem

/**
 * App-wide background readability controls: an opacity slider value and a blur radius.
 */
data class AppWideBackgroundConfig(val opacitySlider: Float, val blurRadius: Float)
