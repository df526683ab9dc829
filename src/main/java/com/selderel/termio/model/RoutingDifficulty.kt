/*
 * Difficulty levels, each pairing a wire value with a display label.
 */
package com.selderel.termio.model

enum class RoutingDifficulty(
    val value: String,
    val label: String,
) {
    LIGHT("light", "Light"),
    STANDARD("standard", "Standard"),
    HEAVY("heavy", "Heavy");

    companion object {
        val ordered = entries.toList()

        /**
         * Null or unmatched raw values, such as "extreme", fall back to STANDARD.
         */
        fun from(raw: String?): RoutingDifficulty =
            entries.firstOrNull { it.value == raw } ?: STANDARD
    }
}
