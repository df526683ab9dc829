package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * The paired Mac as `GET /api/connected-mac` reports it; the name is null when none is known.
 */
@Serializable
data class ConnectedMacInfo(
    val machineName: String? = null,
)
