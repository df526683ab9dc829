/*
 * Maps a session's reported signals to one of four load levels. Checks run in a fixed order: the
 * needs-human flag, then the crew alert, then the status, then the load string, then the context
 * fraction.
 */
package com.selderel.termio.model

enum class LoadLevel {
    IDLE,
    LIGHT,
    HEAVY,
    BLOCKED;

    companion object {
        fun resolve(
            load: String?,
            contextPct: Double?,
            needsHuman: Boolean,
            crewAlert: String? = null,
            status: String? = null,
        ): LoadLevel = when {
            needsHuman -> BLOCKED
            crewAlert == "stale" -> HEAVY
            crewAlert != null -> BLOCKED
            status == "awaiting" || status == "awaiting-permission" -> LoadLevel.BLOCKED
            status == "working" -> LIGHT
            status == "idle" -> IDLE
            else -> when (load) {
                "idle" -> IDLE
                "light" -> LIGHT
                "heavy" -> HEAVY
                "stale" -> BLOCKED
                else -> when {
                    contextPct == null -> IDLE
                    // A contextPct of 0.5 gives HEAVY and 0.49 gives LIGHT. With no value at all,
                    // the result is IDLE.
                    contextPct >= 0.5 -> HEAVY
                    else -> LIGHT
                }
            }
        }
    }
}
