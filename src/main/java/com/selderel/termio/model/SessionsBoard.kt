/*
 * Serializable board of session rows, where both fields take their defaults when absent from the
 * input.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionsBoard(
    val updatedAt: Double = 0.0,
    val board: List<SessionRow> = emptyList(),
)
