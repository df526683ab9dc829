/*
 * Holds appearance values as one data class, with a string-keyed map of DeviceAppearanceSettings
 * and nullable scalar fields.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer; since every property defaults to null, input
 * missing any field still decodes.
 */
@Serializable
data class AppearanceSettings(
    val deviceSettings: Map<String, DeviceAppearanceSettings>? = null,
    val appearanceMode: String? = null,
    val terminalBackground: String? = null,
    val terminalBgMode: String? = null,
    val terminalBgOpacity: Double? = null,
    val terminalBgBlurRadius: Double? = null,
    val applyBackgroundAppWide: Boolean? = null,
    val appWideBgOpacity: Double? = null,
    val appWideBgBlurRadius: Double? = null,
    val wallpaperLuminance: Double? = null
)
