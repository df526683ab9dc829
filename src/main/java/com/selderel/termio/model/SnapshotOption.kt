/*
 * Serializable value-and-label pair; both fields have no default, so decoding requires each.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotOption(val value: String, val label: String)
