/*
 * Serializable value pairing a string id with a string label.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanScope(val id: String, val label: String)
