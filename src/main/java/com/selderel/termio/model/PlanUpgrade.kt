/*
 * Holds two strings, how and url, for a plan upgrade, encoded and decoded by
 * kotlinx.serialization.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanUpgrade(
    val how: String,
    val url: String,
)
