/*
 * Presentation kinds for the entitlement UI; wire strings match names case-insensitively, and null
 * or unknown input yields null.
 */
package com.selderel.termio.ui.subscription

/** Allowed presentation kinds. */
enum class EntitlementPresentationKind {
    NONE,
    LINE,
    BANNER,
    SHEET,
    ONBOARDING,
    GATE,
    PUSH,
    ;

    companion object {
        fun fromWire(value: String?): EntitlementPresentationKind? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
