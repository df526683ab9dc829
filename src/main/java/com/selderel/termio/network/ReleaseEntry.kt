package com.selderel.termio.network

import kotlinx.serialization.Serializable

/** A single release entry: its [channel] and [build] number, both optional. */
@Serializable
internal data class ReleaseEntry(
    val channel: String? = null,
    val build: Int? = null,
)
