package com.selderel.termio.network

import com.selderel.termio.model.AgentModelOption
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.AuthTokenStore
import com.selderel.termio.store.ClientDeviceIdStore
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class RelayClient(
    private val baseUrl: HttpUrl,
    private val tokenStore: AuthTokenStore,
    private val restClient: OkHttpClient
) : RelayApi {
    suspend fun restoreManager(project: String): String {
        val body = buildJsonObject {
            put("project", project)
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/crew/restore-manager"), body)
        val (code, text) = withContext(Dispatchers.IO) {
            // A derived client raises the call and read timeouts to 90 seconds for this request
            // only; the shared client keeps its 30-second limits and connection pool.
            restClient.newBuilder()
                .callTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    if (response.code == 401) {
                        // Passes the token this request carried, without its "Bearer " prefix, or
                        // null if the request had no Authorization header.
                        tokenStore.clearIfCurrent(request.header("Authorization")?.removePrefix("Bearer ")) {
                            onUnauthorized()
                        }
                    }
                    // A missing body becomes an empty string, so the status check below still sees
                    // the code.
                    response.code to (response.body?.string() ?: "")
                }
        }
        ResponseMapping.assertCrewOK(code, text)
        val obj = termioJson.parseToJsonElement(text).jsonObject
        // contentOrNull is "false" for both a JSON boolean false and the string "false", so either
        // counts as a failure.
        if (obj["ok"]?.jsonPrimitive?.contentOrNull == "false") {
            throw RelayError.Message(obj["error"]?.jsonPrimitive?.contentOrNull ?: "Crew request failed")
        }
        // A missing crewId is an error, using the server's error text when present.
        return obj["crewId"]?.jsonPrimitive?.contentOrNull
            ?: throw RelayError.Message(obj["error"]?.jsonPrimitive?.contentOrNull ?: "Crew restore-manager failed")
    }

    @Throws(RelayError.Message::class)
    suspend fun createCrew(
        project: String,
        size: Int,
        model: String,
        agent: String? = null,
        task: String?,
        agentRoot: String? = null,
        daemonId: Int? = null
    ): CrewCreateResult {
        val body = buildJsonObject {
            put("project", project)
            put("size", size)
            put("model", model)
            // Empty strings are left out just like nulls.
            if (!agent.isNullOrEmpty()) put("agent", agent)
            if (!task.isNullOrEmpty()) put("task", task)
            if (!agentRoot.isNullOrEmpty()) put("agentRoot", agentRoot)
            if (daemonId != null) put("daemonId", daemonId)
        }
        val response = crewCall("/api/crew/create", body)
        val crewId = response["crewId"]?.jsonPrimitive?.contentOrNull
        if (crewId != null) {
            val panes = response["panes"]?.let {
                // A malformed panes value gives an empty list instead of failing the create.
                runCatching { termioJson.decodeFromJsonElement(ListSerializer(String.serializer()), it) }.getOrNull()
            }.orEmpty()
            return CrewCreateResult(crewId, panes)
        }
        throw RelayError.Message(response["error"]?.jsonPrimitive?.contentOrNull ?: "Crew create failed")
    }

    suspend fun fetchModelCatalog(): Map<String, List<AgentModelOption>> {
        val request = get(Endpoints.simple(baseUrl, "/api/crew/model-catalog"))
        val (code, text) = call(request)
        ResponseMapping.assertCrewOK(code, text)
        val models = termioJson.parseToJsonElement(text).jsonObject["models"]?.jsonObject
            ?: throw RelayError.Message("Fetch model catalog failed")
        return models.mapValues { (_, values) ->
            values.jsonArray.mapNotNull { element ->
                val value = element.jsonObject["value"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                AgentModelOption(value, element.jsonObject["label"]?.jsonPrimitive?.contentOrNull ?: value)
            }
        }
    }

    companion object {
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
