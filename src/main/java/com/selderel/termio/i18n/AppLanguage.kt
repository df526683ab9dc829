package com.selderel.termio.i18n

import java.util.Locale

/**
 * App languages, identified by their BCP-47 ids (`en` / `zh-Hans` / `ja` / `ko` / `de`)
 * and shown by their native display names. The choice is applied through [LanguageManager].
 */
enum class AppLanguage(val raw: String, val nativeName: String) {
    SYSTEM("system", "System Default"),
    ENGLISH("en", "English"),
    CHINESE_SIMPLIFIED("zh-Hans", "简体中文"),
    JAPANESE("ja", "日本語"),
    KOREAN("ko", "한국어"),
    GERMAN("de", "Deutsch");

    /** The concrete [Locale] to apply, or `null` to follow the system default. */
    fun locale(): Locale? = when (this) {
        SYSTEM -> null
        ENGLISH -> Locale.ENGLISH
        // zh-Hans is applied as the zh-CN locale.
        CHINESE_SIMPLIFIED -> Locale("zh", "CN")
        JAPANESE -> Locale.JAPANESE
        KOREAN -> Locale.KOREAN
        GERMAN -> Locale.GERMAN
    }

    /**
     * A null or unrecognised raw value falls back to SYSTEM, so a missing or stale preference
     * follows the device language.
     */
    companion object { fun from(raw: String?): AppLanguage = entries.firstOrNull { it.raw == raw } ?: SYSTEM }
}
