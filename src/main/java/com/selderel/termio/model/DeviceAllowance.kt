/*
 * Serializable pair of a used count, defaulting to zero, and an optional allowed count that is
 * null unless given.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAllowance(
  val used: Int = 0,
  val allowed: Int? = null,
)
