package com.selderel.termio.network

import com.selderel.termio.model.WindowResizeResult
import com.selderel.termio.model.termioJson
import com.selderel.termio.push.PushRegistration
import com.selderel.termio.store.ClientDeviceIdStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * Every call POSTs a JSON body; all but postTelemetryEvent pass the reply status to
 * ResponseMapping.assertOK.
 */
class RelayClient(private val baseUrl: HttpUrl) : RelayApi {
    suspend fun resizeWindow(
        paneId: String, cols: Int?, rows: Int?, mode: String, daemonId: Int?,
    ): WindowResizeResult {
        val body = buildJsonObject {
            put("paneId", paneId)
            put("mode", mode)
            // Null arguments are left out of the body rather than sent as JSON null.
            if (cols != null) put("cols", cols)
            if (rows != null) put("rows", rows)
            if (daemonId != null) put("daemonId", daemonId)
        }
        // The status check comes before decoding, so an error body is never parsed as a
        // WindowResizeResult.
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/window/resize"), body))
        ResponseMapping.assertOK(code, bodyStr)
        return termioJson.decodeFromString(WindowResizeResult.serializer(), bodyStr)
    }

    suspend fun spawnAgent(
        referencePaneId: String?,
        model: String,
        windowName: String?,
        initialGoal: String?,
        // Optional; null or empty leaves it out of the request.
        agentRoot: String? = null,
        // Sent only when true.
        solo: Boolean = false,
        daemonId: Int? = null,
    ): String {
        val body = buildJsonObject {
            if (referencePaneId != null) put("referencePaneId", referencePaneId)
            put("model", model)
            if (windowName != null) put("windowName", windowName)
            if (initialGoal != null) put("initialGoal", initialGoal)
            if (!agentRoot.isNullOrEmpty()) put("agentRoot", agentRoot)
            if (solo) put("solo", true)
            if (daemonId != null) put("daemonId", daemonId)
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/spawn-agent"), body))
        ResponseMapping.assertOK(code, bodyStr)
        val obj = termioJson.parseToJsonElement(bodyStr).jsonObject
        // A reply without a string "paneId" returns an empty string instead of throwing, so
        // callers must treat "" as "no pane created".
        return obj["paneId"]?.jsonPrimitive?.contentOrNull ?: ""
    }

    // POST a popup answer. `optionIndices` carries every picked option.
    suspend fun answerPopup(
        paneId: String, toolUseId: String, optionIndex: Int, optionIndices: List<Int>,
    ) {
        val body = buildJsonObject {
            put("paneId", paneId)
            put("toolUseId", toolUseId)
            put("optionIndex", optionIndex)
            // Indices keep their list order and duplicates; an empty list still sends an empty
            // array next to optionIndex.
            putJsonArray("optionIndices") { for (i in optionIndices) add(i) }
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/answer-popup"), body))
        ResponseMapping.assertOK(code, bodyStr)
    }

    // Tells the relay the popup was dismissed instead of answered.
    suspend fun dismissPopup(paneId: String, toolUseId: String) {
        val body = buildJsonObject {
            put("paneId", paneId)
            put("toolUseId", toolUseId)
            put("dismissed", true)
        }
        // This shares the answer endpoint; the relay can only tell a dismissal from an answer by
        // "dismissed": true and the absent option fields.
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/answer-popup"), body))
        ResponseMapping.assertOK(code, bodyStr)
    }

    // Asks the relay to dismiss the status shown for `paneId`.
    suspend fun dismissPaneStatus(paneId: String, daemonId: Int? = null) {
        val body = buildJsonObject {
            put("paneId", paneId)
            if (daemonId != null) put("daemonId", daemonId)
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/pane-status/dismiss"), body))
        ResponseMapping.assertOK(code, bodyStr)
    }

    // Registers this device's push token with the relay.
    suspend fun registerDeviceToken(token: String, sandbox: Boolean, platform: String = "android") {
        val body = buildJsonObject {
            put("deviceToken", token)
            put("sandbox", sandbox)
            put("platform", platform)
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/device-token"), body))
        ResponseMapping.assertOK(code, bodyStr)
    }

    suspend fun registerFcmToken(token: String) {
        // This hits the same endpoint as registerDeviceToken, but the body comes from
        // PushRegistration.
        val (code, body) = call(postJson(Endpoints.simple(baseUrl, "/api/device-token"), PushRegistration.deviceTokenBody(token)))
        ResponseMapping.assertOK(code, body)
    }

    /** POST one pre-built telemetry event JSON object; the reply status is not checked. */
    suspend fun postTelemetryEvent(event: JsonObject) {
        val body = buildJsonObject {
            // The single event is wrapped in a one-element "events" array.
            putJsonArray("events") { add(event) }
        }
        call(postJson(Endpoints.simple(baseUrl, "/api/telemetry/events"), body))
    }

    /**
     * POST the user-initiated diagnostics submission. [payload] is sent as-is and
     * the reply status is checked.
     */
    suspend fun postDiagnostics(payload: JsonObject) {
        val (code, body) = call(postJson(Endpoints.simple(baseUrl, "/api/diagnostics"), payload))
        ResponseMapping.assertOK(code, body)
    }

    companion object {
        // Test seam: an in-memory device-id store.
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * Default short-timeout OkHttp client for interactive REST calls, with
         * 30-second connect, call, read and write timeouts.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }
}
