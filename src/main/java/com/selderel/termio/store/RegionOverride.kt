package com.selderel.termio.store

/** Backend-region preference. `auto` follows device detection; the forced
 *  values route to a specific backend regardless of detection. Persisted as the
 *  raw string under [RegionResolver.OVERRIDE_KEY]. */
enum class RegionOverride(val raw: String) {
    AUTO("auto"),
    GLOBAL("global"),
    CHINA("china");

    companion object {
        /**
         * Null, unknown or differently cased strings fall back to AUTO, so a bad stored value
         * never throws.
         */
        fun from(raw: String?): RegionOverride =
            entries.firstOrNull { it.raw == raw } ?: AUTO
    }
}
