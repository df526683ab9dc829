package com.selderel.termio.store

import android.content.SharedPreferences
import android.util.Log
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Picks the relay with the lowest measured health-probe latency and
 * remembers the winner in preferences.
 *
 * - Only `/api/health` is GET-probed; no Authorization header is sent.
 *
 * - The race is skipped while the user has a manual connection or region
 *   override in effect.
 */
object RelayLatencyRacer {
    private const val TAG = "RelayLatencyRacer"

    /** Per-probe hard timeout. */
    public const val PROBE_TIMEOUT_MS: Long = 2500

    /** Probe client with tight timeouts so a slow or unreachable candidate
     *  cannot stall the race. */
    private val probeClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
    }

    /** Candidate relays to race. */
    fun getCandidates(): List<String> = listOf(
        RegionResolver.GLOBAL_RELAY,
        RegionResolver.CHINA_RELAY,
    )

    /**
     * One probe result. `latencyMs == null` means the probe failed or timed
     * out.
     */
    data class Probe(val base: String, val latencyMs: Long?)

    /**
     * Pick the lowest-latency candidate from a probe list. Ties go to the
     * earlier candidate. All-fail returns null.
     */
    fun pickWinner(probes: List<Probe>): String? =
        probes.filter { it.latencyMs != null }.minByOrNull { it.latencyMs!! }?.base

    /**
     * Default probe — `GET ${base}/api/health` with hard PROBE_TIMEOUT_MS.
     * Only the response status is checked; the body is not read.
     */
    suspend fun defaultProbe(base: String, client: OkHttpClient = probeClient, nowMs: () -> Long = { System.currentTimeMillis() }): Long? {
        return withContext(Dispatchers.IO) {
            val start = nowMs()
            val req = Request.Builder().url("$base/api/health").get().build()
            // Any thrown error, such as DNS failure or a timeout, and any non-2xx status both
            // become a failed probe. `use` closes the response even though the body is unread.
            val ok = runCatching { client.newCall(req).execute().use { it.isSuccessful } }.getOrDefault(false)
            // A backward wall-clock step (e.g. start 1000, end 990) would give a negative latency,
            // so it is clamped to 0. A normal run of start 1000, end 1180 gives 180.
            if (ok) (nowMs() - start).coerceAtLeast(0).toLong() else null
        }
    }

    /**
     * Concurrent race across [candidates]. Uses [coroutineScope] +
     * [async] so the wall-clock cost is max(probe-time) over candidates,
     * not the sum. Returns `(winner, allProbes)` so callers can log the
     * full probe set. winner is null when every candidate failed/timed out.
     */
    suspend fun race(
        candidates: List<String> = getCandidates(),
        probe: suspend (String) -> Long? = { defaultProbe(it) },
    ): Pair<String?, List<Probe>> = coroutineScope {
        // A probe lambda that throws makes awaitAll fail and cancels the other probes.
        // defaultProbe turns call errors into null instead.
        val jobs = candidates.map { base -> async { Probe(base, probe(base)) } }
        val results = jobs.awaitAll()
        pickWinner(results) to results
    }

    /**
     * True when the user has a manual env override in effect — i.e. the
     * connection mode is not AUTO or the backend region override is not
     * AUTO. Auto-race must never override an explicit user choice.
     */
    fun manualOverrideActive(prefs: SharedPreferences?): Boolean {
        val mode = ConnectionMode.from(prefs?.getString("claudeBridge.connectionMode", null))
        val region = RegionOverride.from(prefs?.getString("claudeBridge.backendRegionOverride", null))
        return mode != ConnectionMode.AUTO || region != RegionOverride.AUTO
    }

    /**
     * Race + persist. Suspend because the probe is suspending.
     *
     * Returns the winner if persisted, null if skipped or all probes failed.
     */
    suspend fun refresh(
        prefs: SharedPreferences?,
        probe: suspend (String) -> Long? = { defaultProbe(it) },
        nowMs: () -> Long = { System.currentTimeMillis() },
    ): String? {
        // Without prefs there is nowhere to persist to and no override to check, so the race is
        // skipped.
        if (prefs == null) return null
        if (manualOverrideActive(prefs)) return null

        val (winner, probes) = race(probe = probe)
        val summary = probes.joinToString(" ") { "${hostOf(it.base)}=${it.latencyMs?.let { ms -> "${ms}ms" } ?: "fail"}" }
        // Nothing is written here, so a previously stored winner survives a round where every
        // probe fails.
        if (winner == null) {
            Log.i(TAG, "refresh: all probes failed, keeping cached winner ($summary)")
            return null
        }
        // Read before writing so the log can report a change of winner.
        val previous = prefs.getString("claudeBridge.relayLatencyWinner", null)
        // Winner and timestamp go in one edit so they stay paired. apply() commits in the
        // background.
        prefs.edit()
            .putString("claudeBridge.relayLatencyWinner", winner)
            .putLong("claudeBridge.relayLatencyWinnerAt", nowMs())
            .apply()
        if (previous != winner) {
            Log.i(
                TAG,
                "refresh: winner ${previous?.let { hostOf(it) } ?: "none"} -> ${hostOf(winner)} (applies next launch) $summary",
            )
        }
        return winner
    }

    /**
     * A URL that does not parse, or has no host, is logged as the raw string.
     */
    private fun hostOf(url: String): String =
        runCatching { URI(url).host ?: url }.getOrDefault(url)
}
