package com.selderel.termio.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One agent's auto-routing config: its [weight], the highest difficulty it
 * accepts ([maxDifficulty]) and whether it is [enabled]. All fields are always
 * written, even when they hold their default values.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RoutingAgentConfig(
    @EncodeDefault val weight: Int = 0,
    @EncodeDefault val maxDifficulty: String = RoutingDifficulty.STANDARD.value,
    @EncodeDefault val enabled: Boolean = false,
)
