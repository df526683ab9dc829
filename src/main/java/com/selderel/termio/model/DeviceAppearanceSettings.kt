/*
 * Serializable holder of five optional Double values for background opacity, blur radius and
 * wallpaper luminance, each null unless given.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAppearanceSettings(
  val terminalBgOpacity: Double? = null,
  val terminalBgBlurRadius: Double? = null,
  val appWideBgOpacity: Double? = null,
  val appWideBgBlurRadius: Double? = null,
  val wallpaperLuminance: Double? = null,
)
