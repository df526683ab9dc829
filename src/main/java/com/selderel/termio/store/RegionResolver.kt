package com.selderel.termio.store

import android.content.SharedPreferences
import java.util.Locale

/** Decides which backend this device should talk to.
 *
 *  Each region has its own relay and marketing "apex" host.
 *
 *  The connection mode picks the endpoint:
 *  • AUTO       — with no region override, the locally-cached latency winner,
 *                 else the relay matching the device country; with an
 *                 override, the relay of the overridden region.
 *  • CLOUDFLARE — the Global relay, whatever region is detected.
 *  • DIRECT     — the China relay.
 *
 *  Override and feature flag are inputs; the side-effecting bits (system locale,
 *  prefs reads) live in thin wrappers below so decide() stays a pure function. */
object RegionResolver {
    /**
     * RegionStore reads and writes these same keys, so renaming one orphans values already stored.
     */
    const val OVERRIDE_KEY = "claudeBridge.backendRegionOverride"
    const val CONNECTION_MODE_KEY = "claudeBridge.connectionMode"
    const val DEBUG_RELAY_HOST_KEY = "claudeBridge.debugRelayHostOverride"
    const val LATENCY_WINNER_KEY = "claudeBridge.relayLatencyWinner"
    const val LATENCY_WINNER_AT_KEY = "claudeBridge.relayLatencyWinnerAt"

    /**
     * Relays are compared by exact string equality, so a cached winner must match one of these
     * byte for byte.
     */
    const val GLOBAL_RELAY = "https://relay.global-backend.example"
    const val CHINA_RELAY = "https://relay.cn-backend.example"
    const val GLOBAL_APEX = "https://global-backend.example"
    const val CHINA_APEX = "https://cn-backend.example"

    /**
     * Forced overrides ignore both the flag and the country; AUTO needs both to pick China.
     */
    fun decide(override: RegionOverride, chinaFlagEnabled: Boolean, prefersChina: Boolean): BackendRegion =
        when (override) {
            RegionOverride.GLOBAL -> BackendRegion.GLOBAL
            RegionOverride.CHINA -> BackendRegion.CHINA
            RegionOverride.AUTO -> if (chinaFlagEnabled && prefersChina) BackendRegion.CHINA else BackendRegion.GLOBAL
        }

    /** The relay for a connection mode and effective region:
     *   • DIRECT     → the China relay regardless of region.
     *   • AUTO       → the China relay for China, otherwise the Global relay.
     *   • CLOUDFLARE → the Global relay, whatever the region is. */
    fun decideEndpoint(mode: ConnectionMode, isChina: Boolean): String =
        when (mode) {
            ConnectionMode.DIRECT -> CHINA_RELAY
            ConnectionMode.CLOUDFLARE -> GLOBAL_RELAY
            ConnectionMode.AUTO -> if (isChina) CHINA_RELAY else GLOBAL_RELAY
        }

    /** The marketing host paired with a given relay base, so the installer /
     *  terms / privacy surfaces stay on the region that serves the endpoint. */
    fun marketingApexUrl(baseUrl: String): String =
        if (baseUrl == CHINA_RELAY) CHINA_APEX else GLOBAL_APEX

    /**
     * Any base other than CHINA_RELAY, including a debug host, maps to the Global apex. For
     * example, CHINA_RELAY gives CHINA_APEX + "/privacy".
     */
    fun macInstallerUrl(baseUrl: String): String = "${marketingApexUrl(baseUrl)}/StatusMenu.dmg"
    fun privacyUrl(baseUrl: String): String = "${marketingApexUrl(baseUrl)}/privacy"
    fun supportUrl(baseUrl: String): String = "${marketingApexUrl(baseUrl)}/support"
    fun termsUrl(baseUrl: String): String = "${marketingApexUrl(baseUrl)}/terms"

    /** "This is a China-region user" signal: CN country. */
    fun isChinaRegion(locale: Locale = Locale.getDefault()): Boolean =
        locale.country == "CN"

    /** Pure Auto decision: a valid cached winner wins, otherwise the relay
     *  matching [prefersChina]. */
    fun decideAutoRelay(cachedWinner: String?, prefersChina: Boolean): String =
        if (cachedWinner == GLOBAL_RELAY || cachedWinner == CHINA_RELAY) cachedWinner else decideEndpoint(ConnectionMode.AUTO, prefersChina)

    /** Last racer winner from prefs, validated to one of the two known relays. */
    fun cachedLatencyWinner(prefs: SharedPreferences?): String? =
        prefs?.getString(LATENCY_WINNER_KEY, null)?.takeIf { it == GLOBAL_RELAY || it == CHINA_RELAY }

    /** Android entry point. The debug-only host override has the highest
     *  priority when [isDebugBuild] is set; otherwise that key is ignored. */
    fun resolvedRelayBaseUrl(prefs: SharedPreferences?, isDebugBuild: Boolean = false): String {
        // A blank host is ignored, and the inner return leaves the whole function.
        if (isDebugBuild) prefs?.getString(DEBUG_RELAY_HOST_KEY, null)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        val mode = ConnectionMode.from(prefs?.getString(CONNECTION_MODE_KEY, null))
        val override = RegionOverride.from(prefs?.getString(OVERRIDE_KEY, null))
        // The override counts only in AUTO mode; DIRECT and CLOUDFLARE pick their relay by mode
        // alone.
        val effectiveOverride = if (mode == ConnectionMode.AUTO) override else RegionOverride.AUTO
        // The flag is fixed to true here, so an AUTO override follows the device country.
        val region = decide(effectiveOverride, true, isChinaRegion())
        // With both mode and override at AUTO, a valid cached latency winner beats the country,
        // and region goes unused.
        return if (mode == ConnectionMode.AUTO && override == RegionOverride.AUTO) {
            decideAutoRelay(cachedLatencyWinner(prefs), isChinaRegion())
        } else {
            decideEndpoint(mode, region == BackendRegion.CHINA)
        }
    }
}
