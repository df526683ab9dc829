/*
 * Sends analytics events to the relay without blocking callers. log builds the JSON on the calling
 * thread and posts it from a background IO coroutine. Until configure sets a RelayClient, or after
 * it is set to null, events are dropped silently rather than queued.
 */
package com.selderel.termio.telemetry

import android.os.Build
import com.selderel.termio.network.RelayClient
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Fire-and-forget analytics POST to relay — does not affect app behavior on failure. */
object TelemetryClient {
    @Volatile
    private var relayClient: RelayClient? = null
    /**
     * SupervisorJob keeps one failed post from cancelling the scope and, with it, every later
     * post.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun configure(client: RelayClient?) {
        relayClient = client
    }

    fun log(
        eventKind: String,
        reasonCode: String? = null,
        durationMs: Int? = null,
        meta: Map<String, TelemetryMetaValue> = emptyMap(),
    ) {
        // Reading the volatile field once keeps the null check and the post on the same client,
        // even if configure runs concurrently.
        val client = relayClient ?: return
        // The event is built before launching, so meta and the current build channel are read at
        // call time.
        val event = buildEventJson(eventKind, reasonCode, durationMs, meta)
        scope.launch {
            // runCatching swallows any failure of the post, so no exception reaches the scope or
            // the caller.
            runCatching { client.postTelemetryEvent(event) }
        }
    }

    internal fun buildEventJson(
        eventKind: String,
        reasonCode: String?,
        durationMs: Int?,
        meta: Map<String, TelemetryMetaValue>,
    ): JsonObject {
        return buildJsonObject {
            put("source", "android")
            put("event_kind", eventKind)
            if (reasonCode != null) put("reason_code", reasonCode)
            if (durationMs != null) put("duration_ms", durationMs)
            // meta is always present, as an empty object when no entries are given.
            putJsonObject("meta") {
                meta.forEach { (key, value) ->
                    when (value) {
                        is TelemetryMetaValue.Str -> put(key, value.value)
                        is TelemetryMetaValue.IntVal -> put(key, value.value)
                        is TelemetryMetaValue.BoolVal -> put(key, value.value)
                    }
                }
            }
            put("app_version", "0.1.195")
            put("os_version", "Android ${Build.VERSION.RELEASE}")
            put("locale", Locale.getDefault().toLanguageTag())
            // This is SIDELOAD_APK until BuildChannelResolver.resolveAtLaunch has run.
            put("environment", BuildChannelResolver.current.raw)
        }
    }
}
