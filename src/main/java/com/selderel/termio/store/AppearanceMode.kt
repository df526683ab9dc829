/*
 * Maps stored appearance strings to modes; null or unknown strings fall back to SYSTEM.
 */
package com.selderel.termio.store

enum class AppearanceMode(val raw: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        fun from(raw: String?): AppearanceMode = entries.firstOrNull { it.raw == raw } ?: SYSTEM
    }
}
