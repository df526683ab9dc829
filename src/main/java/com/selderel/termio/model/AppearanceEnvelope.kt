/*
 * Serializable wrapper whose appearance settings decode as null when absent.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class AppearanceEnvelope(
    val appearance: AppearanceSettings? = null,
)
