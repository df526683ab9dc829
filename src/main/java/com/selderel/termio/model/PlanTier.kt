/*
 * Describes one plan column; id and name have no defaults, so JSON must supply both.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanTier(
    /** 档位 id */
    val id: String,
    /** 档位名称 */
    val name: String
)
