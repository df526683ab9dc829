package com.selderel.termio.network

import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class RelayClient(
    baseUrl: String,
    httpClient: OkHttpClient = defaultRestClient(),
    private val retryDelaysMs: List<Long> = RETRY_DELAYS_MS,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val deviceIdStore: ClientDeviceIdStore = testDeviceIdStore(),
) : RelayApi {
    private val baseUrl: HttpUrl = Endpoints.parseBaseUrl(baseUrl)

    companion object {
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        // callTimeout caps the whole call at 30 seconds, in addition to the per-phase limits.
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .callTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .build()
    }

    /** Ask the daemon to spawn `count` workers for the crew and return the new pane ids. */
    suspend fun addCoworker(crewId: String, agent: String?, model: String?, count: Int?): AddWorkerResult {
        val payload = buildJsonObject {
            put("crewId", crewId)
            if (!agent.isNullOrEmpty()) put("agent", agent)
            if (!model.isNullOrEmpty()) put("model", model)
            if (count != null) put("count", count)
        }
        val req = postJson(Endpoints.simple(baseUrl, "/api/crew/add-coworker"), payload)
        val (code, text) = call(req)
        // A 404 is checked before assertCrewOK so that a daemon without this endpoint gets an
        // upgrade hint instead of a generic failure.
        if (code == 404) {
            throw RelayError.Message("Daemon does not support add-coworker yet — update the daemon to enable this feature.")
        }
        ResponseMapping.assertCrewOK(code, text)
        val obj = termioJson.parseToJsonElement(text).jsonObject
        // Prefer the "paneIds" list; fall back to a single "paneId".
        var paneIds = obj["paneIds"]?.let {
            // A "paneIds" value that is not a list of strings decodes to null, and the code then
            // falls back to "paneId". An empty list is not null, so it does not fall back and ends
            // in the error below.
            runCatching { termioJson.decodeFromJsonElement(ListSerializer(String.serializer()), it) }.getOrNull()
        } ?: obj["paneId"]?.jsonPrimitive?.contentOrNull?.let { listOf(it) } ?: emptyList()
        if (paneIds.isEmpty()) {
            val err = obj["error"]?.jsonPrimitive?.contentOrNull ?: "Add worker failed"
            throw RelayError.Message(err)
        }
        val spawnedCount = obj["spawnedCount"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: paneIds.size
        // Missing counts are inferred. For example, with count=3 and only two paneIds and no count
        // fields, the result is spawned 2 and requested 3. partial stays false unless the daemon
        // says otherwise.
        val requestedCount = obj["requestedCount"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: count ?: paneIds.size
        // Only the text "true", in any case, counts as true. Any other value reads as false.
        val partial = obj["partial"]?.jsonPrimitive?.contentOrNull?.toBoolean() ?: false
        return AddWorkerResult(paneIds, spawnedCount, requestedCount, partial)
    }

    /** Create an agent group of `count` panes (an even number from 2 to 8). */
    suspend fun createAgentGroup(
        daemonId: Int,
        count: Int,
        model: String,
        windowName: String? = null,
        memberModel: String? = null,
    ): AgentGroupResult {
        // Only 2, 4, 6 or 8 pass. The check runs before any request is sent.
        require(count in 2..8 && count % 2 == 0) { "Agent groups grow by 2 (2–8)." }
        val body = buildJsonObject {
            put("daemonId", daemonId)
            put("count", count)
            put("model", model)
            if (memberModel != null) put("memberModel", memberModel)
            // A blank name is left out, and any other name is sent trimmed.
            if (!windowName.isNullOrBlank()) put("windowName", windowName.trim())
        }
        val json = crewCall("/api/agent-group/create", body)
        val windowId = json["windowId"]?.jsonPrimitive?.contentOrNull
        // The presence of windowId is the only success signal. paneIds may still come back empty.
        if (windowId != null) {
            val paneIds = json["paneIds"]?.let {
                runCatching { termioJson.decodeFromJsonElement(ListSerializer(String.serializer()), it) }.getOrNull()
            } ?: emptyList()
            return AgentGroupResult(windowId, paneIds)
        }
        val err = json["error"]?.jsonPrimitive?.contentOrNull ?: "Agent group create failed"
        throw RelayError.Message(err)
    }

    /** Grow an existing agent group by `count` panes. */
    suspend fun addToAgentGroup(daemonId: Int, windowId: String, count: Int = 2, model: String): AgentGroupResult {
        // This is the same rule as for create, so the default of 2 always passes.
        require(count in 2..8 && count % 2 == 0) { "Agent groups grow by 2 (2–8)." }
        val body = buildJsonObject {
            put("daemonId", daemonId)
            put("windowId", windowId)
            put("count", count)
            put("model", model)
        }
        val json = crewCall("/api/agent-group/add", body)
        val paneIds = json["paneIds"]?.let {
            runCatching { termioJson.decodeFromJsonElement(ListSerializer(String.serializer()), it) }.getOrNull()
        } ?: emptyList()
        // The caller's windowId is returned as is. paneIds is empty when it is missing or
        // malformed.
        return AgentGroupResult(windowId, paneIds)
    }

    /** Assign a task to a worker pane; returns the reported state, or "assigned". */
    suspend fun assignTask(paneId: String, task: String, crewId: String? = null): String {
        val payload = buildJsonObject {
            put("paneId", paneId)
            put("task", task)
            if (!crewId.isNullOrEmpty()) put("crewId", crewId)
        }
        val json = crewCall("/api/crew/assign", payload)
        return json["state"]?.jsonPrimitive?.contentOrNull ?: "assigned"
    }

    /** Mark a worker pane's task as complete. */
    suspend fun completeTask(paneId: String) {
        val payload = buildJsonObject { put("paneId", paneId) }
        crewCall("/api/crew/complete", payload)
    }

    /** Re-prime the manager pane for [project]. Returns the resolved crewId, or "" if none. */
    suspend fun reprimeManager(project: String): String {
        val payload = buildJsonObject { put("project", project) }
        val json = crewCall("/api/crew/reprime", payload)
        return json["crewId"]?.jsonPrimitive?.contentOrNull ?: ""
    }
}
