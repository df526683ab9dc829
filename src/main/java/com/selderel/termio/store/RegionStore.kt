package com.selderel.termio.store

import android.content.SharedPreferences
import com.selderel.termio.BuildConfig

/** Per-device persistence for region + connection-mode selection. Pure prefs
 *  reads/writes plus the [RegionResolver] wrappers. The Settings UI picks the
 *  values ([regionOverride], [connectionMode]); consumers read the derived
 *  endpoints. */
class RegionStore(private val prefs: SharedPreferences) {

    /** Region override (auto / global / china). */
    var regionOverride: RegionOverride
        get() = RegionOverride.from(prefs.getString(RegionResolver.OVERRIDE_KEY, null))
        set(value) {
            // apply() updates memory at once, so the getter sees the new value before the disk
            // write ends.
            prefs.edit().putString(RegionResolver.OVERRIDE_KEY, value.raw).apply()
        }

    /** Connection mode. */
    var connectionMode: ConnectionMode
        get() = ConnectionMode.from(prefs.getString(RegionResolver.CONNECTION_MODE_KEY, null))
        set(value) {
            prefs.edit().putString(RegionResolver.CONNECTION_MODE_KEY, value.raw).apply()
        }

    /** Developer relay host override. Null when unset. */
    var debugRelayHost: String?
        get() = prefs.getString(RegionResolver.DEBUG_RELAY_HOST_KEY, null)
        set(value) {
            // Storing null removes the key, so the getter returns null again. In a debug build
            // resolvedRelayBaseUrl below takes a non-blank host first.
            prefs.edit().putString(RegionResolver.DEBUG_RELAY_HOST_KEY, value).apply()
        }

    /** The relay to talk to. See [RegionResolver.resolvedRelayBaseUrl]. */
    val resolvedRelayBaseUrl: String
        get() = RegionResolver.resolvedRelayBaseUrl(prefs, BuildConfig.DEBUG)

    /** Region-correct Mac installer download. */
    val macInstallerUrl: String get() = RegionResolver.macInstallerUrl(resolvedRelayBaseUrl)

    /** Region-correct legal / support surfaces. */
    val privacyUrl: String get() = RegionResolver.privacyUrl(resolvedRelayBaseUrl)
    /**
     * Each getter re-resolves from prefs on every read, so a changed mode or override takes effect
     * without rebuilding the store.
     */
    val supportUrl: String get() = RegionResolver.supportUrl(resolvedRelayBaseUrl)
    val termsUrl: String get() = RegionResolver.termsUrl(resolvedRelayBaseUrl)

    /** Region-correct marketing host. */
    val getMacClientUrl: String get() = RegionResolver.marketingApexUrl(resolvedRelayBaseUrl)
}
