/*
 * Holds two fixed web page addresses as compile-time string constants.
 */
package com.selderel.termio.ui.settings

object SettingsLegalLinks {
    /**
     * Being const, each value is inlined wherever it is used.
     */
    const val PRIVACY_URL = "https://app-site.example/privacy"
    const val SUPPORT_URL = "https://app-site.example/support"
}
