/*
 * Serializable reply whose ok flag is null when the JSON omits it.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean? = null)
