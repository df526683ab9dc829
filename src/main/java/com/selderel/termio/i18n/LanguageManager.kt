package com.selderel.termio.i18n

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/**
 * Owns the current `AppLanguage`, persisting it via [SharedPreferences] and applying it
 * to contexts passed through [wrap].
 */
class LanguageManager(private val prefs: SharedPreferences) {

    var selected: AppLanguage
        get() = AppLanguage.from(prefs.getString(KEY, null))
        set(value) {
            // apply() updates the in-memory value at once, so a later read of selected or wrap
            // sees the new language before the disk write ends.
            prefs.edit().putString(KEY, value.raw).apply()
        }

    fun setLanguage(language: AppLanguage) {
        selected = language
    }

    /** Returns a context wrapped to use [selected], or [base] unchanged when following the system default. */
    fun wrap(base: Context): Context {
        val locale = selected.locale() ?: return base
        return applyLocale(base, locale)
    }

    companion object {
        const val PREFS_NAME = "termio_language"
        const val KEY = "appLanguage"

        /**
         * The locale-wrapped base Context. Reads the persisted choice directly from the
         * shared preferences without instantiating a full [LanguageManager].
         */
        fun wrap(base: Context): Context {
            // PREFS_NAME and KEY must match the prefs given to the instance, or the two wrap paths
            // read different choices.
            val raw = base.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY, null)
            val locale = AppLanguage.from(raw).locale() ?: return base
            return applyLocale(base, locale)
        }

        private fun applyLocale(base: Context, locale: Locale): Context {
            // This also changes the process-wide default locale, not only the returned context.
            Locale.setDefault(locale)
            // The configuration is copied, so base's own resources keep their locale.
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            return base.createConfigurationContext(config)
        }
    }
}
