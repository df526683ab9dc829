/*
 * Holds compile-time brand strings plus relay and marketing base URLs, each split into global and
 * China variants.
 */
package com.selderel.termio.brand

object BrandKit {
    const val DISPLAY_NAME: String = "Termio"
    const val LEGAL_NAME: String = "Termio"
    const val PROJECT_SLUG: String = "termio"
    const val TAGLINE: String = "Control your AI from anywhere"
    /**
     * These concatenate at compile time, so this is "Termio Pro"; changing DISPLAY_NAME also
     * changes both tier names and TOTP_ISSUER.
     */
    const val PRO_TIER_NAME: String = DISPLAY_NAME + " Pro"
    const val MAX_TIER_NAME: String = DISPLAY_NAME + " Max"
    const val TOTP_ISSUER: String = DISPLAY_NAME
    const val RELAY_GLOBAL_URL: String = "https://relay.global-site.example"
    const val RELAY_CHINA_URL: String = "https://relay.cn-site.example"
    const val MARKETING_GLOBAL_URL: String = "https://global-site.example"
    const val MARKETING_CHINA_URL: String = "https://cn-site.example"
}
