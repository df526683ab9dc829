/*
 * Serializable error payload whose daemon id, machine name and nested grant response are optional
 * and default to null when absent.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TargetGrantRequirement(
    val error: String,
    val daemonId: Int? = null,
    val machineName: String? = null,
    val grant: TargetGrantResponse? = null,
)
