package com.selderel.termio.network

import com.selderel.termio.BuildConfig
import com.selderel.termio.model.AccountPrefsPush
import com.selderel.termio.model.OkResponse
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.model.RoutingConfigEnvelope
import com.selderel.termio.model.RoutingConfigLoad
import com.selderel.termio.model.TagPoolEnvelope
import com.selderel.termio.model.TagPoolLoad
import com.selderel.termio.model.TaskEvent
import com.selderel.termio.model.TaskEventsEnvelope
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TasksEnvelope
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class RelayClient(
    private val baseUrl: HttpUrl,
    private val okHttp: OkHttpClient = defaultRestClient(),
    private val clientDeviceIdStore: ClientDeviceIdStore = ClientDeviceIdStore.inMemory(),
    private val requestTrigger: RelayRequestTrigger? = null,
) : RelayApi {
    @Volatile
    var lastBoardEtag: String? = null
        private set

    @Volatile
    var lastBoardTruncated: Boolean = false
        private set

    var lastTasksFeedTruncated: Boolean = false
        private set

    @Volatile
    var lastRecvBackfillMaxScans: Int = 0
        private set

    @Volatile
    var lastMailboxNotModified: Boolean = false
        private set

    @Volatile
    var lastExecutorOnlineByRole: Map<String, Boolean> = emptyMap()
        private set

    @Volatile
    var lastExecutorLivenessKnown: Boolean = false
        private set

    var authToken: String? = null

    private var inboxSnapshotGenerations: MutableMap<String, Long> = mutableMapOf()

    /**
     * A property that is unset, empty or only whitespace falls back to "Authorization". The value
     * is trimmed before use.
     */
    private val authHeaderName: String =
        System.getProperty("termio.relay.auth.header")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Authorization"

    /**
     * The same fallback rule applies here, with "Bearer" as the default.
     */
    private val authTokenPrefix: String =
        System.getProperty("termio.relay.auth.prefix")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Bearer"

    suspend fun putPrefs(prefs: AccountPrefsPush): Boolean {
        val body = termioJson.encodeToString(AccountPrefsPush.serializer(), prefs)
        val request = withAuth(
            Request.Builder()
                .url(Endpoints.simple(baseUrl, "/api/account/prefs"))
                .put(body.toRequestBody(JSON))
        ).build()
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        val reply = termioJson.decodeFromString(OkResponse.serializer(), text)
        // A reply without "ok" counts as success once the status check has passed. Only an
        // explicit false returns false.
        return reply.ok ?: true
    }

    override suspend fun getRoutingConfig(project: String): RoutingConfigLoad {
        val url = Endpoints.routingConfigUrl(baseUrl, project)
        val (code, text) = call(get(url))
        // A 404 is not an error here. The project gets default routing with the fallback catalog.
        if (code == 404) {
            return RoutingConfigLoad(
                config = RoutingConfig.defaults(project),
                catalog = RoutingCatalog.fallback,
            )
        }
        ResponseMapping.assertRoutingConfigOK(code, text)
        // A body that fails to decode is treated like a missing envelope, so the load falls back
        // to defaults instead of throwing after a successful status.
        val envelope = runCatching {
            termioJson.decodeFromString(RoutingConfigEnvelope.serializer(), text)
        }.getOrNull()
        // A catalog with no agents is replaced by the fallback, so callers never receive an empty
        // agent list.
        val catalog = envelope?.catalog?.takeIf { catalog ->
            catalog.agents.isNotEmpty()
        } ?: RoutingCatalog.fallback
        // The defaults are built from the catalog chosen above, so they match the catalog returned
        // with them.
        val config = envelope?.config?.consolidatingLegacyGemini()
            ?: RoutingConfig.defaults(project, catalog)
        return RoutingConfigLoad(config = config, catalog = catalog)
    }

    override suspend fun putRoutingConfig(project: String, config: RoutingConfig): Boolean {
        val body = termioJson.encodeToString(RoutingConfig.serializer(), config)
        val request = withAuth(
            Request.Builder()
                .url(Endpoints.routingConfigUrl(baseUrl, project))
                .put(body.toRequestBody(JSON))
        ).build()
        val (code, text) = call(request)
        ResponseMapping.assertRoutingConfigOK(code, text)
        val reply = termioJson.decodeFromString(OkResponse.serializer(), text)
        // As in putPrefs, a missing "ok" is read as true.
        return reply.ok ?: true
    }

    override suspend fun getTagPool(): TagPoolLoad {
        val request = get(Endpoints.simple(baseUrl, "/api/tag-pool"))
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(TagPoolEnvelope.serializer(), text).toLoad()
    }

    suspend fun fetchTasks(): List<TaskItem> {
        val request = get(Endpoints.tasksBoardUrl(baseUrl))
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        val envelope = termioJson.decodeFromString(TasksEnvelope.serializer(), text)
        // This is overwritten on every successful fetch. A response without meta, or without the
        // flag, resets it to false.
        lastTasksFeedTruncated = envelope.meta?.truncated == true
        return envelope.tasks
    }

    suspend fun fetchTaskEvents(id: String): List<TaskEvent> {
        val request = get(Endpoints.taskEventsUrl(baseUrl, id))
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(TaskEventsEnvelope.serializer(), text).events
    }

    /**
     * The detail endpoint returns the same envelope as the board, so the result is a list even
     * though it is fetched by one id.
     */
    suspend fun fetchTaskDetail(id: String): List<TaskItem> {
        val request = get(Endpoints.taskDetailUrl(baseUrl, id))
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(TasksEnvelope.serializer(), text).tasks
    }

    suspend fun createTask(
        title: String,
        agentTeam: String,
        priority: String? = null,
        tags: List<String> = emptyList(),
    ): TaskItem {
        val payload = buildJsonObject {
            put("title", title)
            put("agentTeam", agentTeam)
            // A null priority leaves the key out entirely instead of sending a JSON null.
            if (priority != null) put("priority", priority)
            // Empty tags are left out rather than sent as an empty array.
            if (tags.isNotEmpty()) {
                putJsonArray("tags") {
                    tags.forEach { add(it) }
                }
            }
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/tasks"), payload)
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(TaskItem.serializer(), text)
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        private val RELAY_API_PATH_PREFIX = "/api/relay"

        val INBOX_CAPABILITY_HEADERS = buildMap {
            put("X-TermIO-Inbox-Concurrency", "1")
            put("X-TermIO-Inbox-Pull-Fallback", "1")
            put("X-TermIO-Inbox-Fences", "server-observed,observed-at,controlled-evidence,report-evidence,legacy-observed")
            put("X-TermIO-Inbox-Markers", "mobile-recv-v1")
            // Debug builds send two extra headers on top of the four sent in every build.
            if (BuildConfig.DEBUG) {
                put("X-TermIO-Client-Ready", "0")
                put("X-TermIO-Inbox-Order", "recv_at_ms,msg_id")
            }
        }

        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * callTimeout covers the whole call, so connect, write and read together cannot take
         * longer than 30 seconds. The per-phase limits never extend that.
         */
        fun defaultRestClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }
}
