package com.selderel.termio.store

/**
 * Outcome of a kill attempt: done (Ok), needs a confirmation with a force key
 * (NeedsForce, with an optional warning), or failed with a message (Failed).
 */
sealed interface KillResult {
    data object Ok : KillResult
    /**
     * The caller needs forceKey to confirm the kill. warning may be null.
     */
    data class NeedsForce(val forceKey: String, val warning: String?) : KillResult
    data class Failed(val message: String) : KillResult
}
