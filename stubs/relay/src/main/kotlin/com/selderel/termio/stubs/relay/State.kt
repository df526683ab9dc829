package com.selderel.termio.stubs.relay

import io.javalin.http.Context
import io.javalin.http.sse.SseClient
import io.javalin.websocket.WsContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

// The one state model of the stand-in: accounts, their devices, the stand-in Macs (daemons) with
// their tmux panes, and everything the app writes. All of it lives in memory; every change runs
// under Relay.lock.

class User(val id: Int, var username: String?, var email: String?, var password: String?, var displayName: String?) {
    val createdAtMs = now()
    val devices = LinkedHashMap<String, Device>()
    val seenNotices = mutableSetOf<String>()
    var recoveryCode: String? = null
    var recoveryConfirmed = false
    var recoveryReadyAtMs = 0L
    /** Set by /admin/hold-devices: the account's devices enroll as pending until approved. */
    var holdDevices = false
    val mails = mutableListOf<JsonObject>()
    var trialStartedAtMs = createdAtMs
    /** A paid plan set by /admin/plan: its tier and when it ends (in the past: it has lapsed). */
    var paidTier: String? = null
    var paidUntilMs: Long? = null
    var appearance: JsonElement? = null
    val prefs = mutableMapOf<String, JsonElement>()
    val fontSizes = mutableMapOf<String, JsonElement>()
    var lastRttMs: Double? = null
    val routing = mutableMapOf<String, JsonElement>()
    val tasks = mutableListOf<Task>()
    val inbox = mutableListOf<InboxMsg>()
    val archived = mutableSetOf<String>()
    val notifications = mutableListOf<Notice>()
    val tunnels = mutableListOf<JsonObject>()
    val grants = mutableSetOf<Int>()
    /** The grant requests this account made for a Mac's local servers, by daemon id: requestId and the phone's fingerprint. */
    val grantRequests = mutableMapOf<Int, JsonObject>()
    val pushTokens = mutableSetOf<String>()
    val login: String get() = username ?: email ?: "user-$id"
}

class Device(val id: String, val platform: String, val name: String?, val appVersion: String?, val appBuild: String?, val fingerprint: String) {
    val createdAtMs = now()
    var lastSeenMs = now()
    var status = "approved"
    var approvedAtMs = now()
}

class Session(val token: String, val user: User, val deviceId: String?)

class Daemon(val id: Int, val owner: User, val machineName: String) {
    val pairedAtMs = now()
    val token = hex(32)
    val panes = mutableListOf<Pane>()
    val pinnedPorts = mutableListOf<JsonObject>()
    /** The ports the Mac listens on (an admin request says so), with the process listening. */
    val listening = LinkedHashMap<Int, String>()
    var grantRequired = false
    var tmuxSource = "termio"
    var nextWindow = 0
}

class Crew(val id: String, var project: String, val daemon: Daemon) {
    var displayName: String? = null
    val createdAtMs = now()
    var managerModel: String? = null
}

class Msg(val uuid: String, val paneId: String, val role: String, val text: String, val createdAtMs: Long, val imagePaths: List<String>?)

/** A tmux pane of a stand-in Mac: where it sits, what runs in it, its text screen and its conversation. */
class Pane(val id: String, val daemon: Daemon, var windowId: String, var windowIndex: Int, var windowName: String, var paneIndex: Int, var cmd: String, var cwd: String) {
    val registeredAt = (now() / 1000).toInt()
    var model: String? = null
    var topic: String? = null
    var task: String? = null
    var crew: Crew? = null
    var role: String? = null
    var windowKind: String? = null
    var groupCreatedAt: Long? = null
    var cols = 80
    var rows = 24
    val lines = mutableListOf("~/$cwd % $cmd", "")
    var seq = 0
    var lastActivityMs = now()
    var lastInputMs = 0L
    var forceKey: String? = null
    var state = "idle"
    /** The approval prompt the pane awaits an answer to (question, options, selectionStyle), or null. */
    var prompt: JsonObject? = null
    val messages = mutableListOf<Msg>()
    val attachments = CopyOnWriteArrayList<Attachment>()
    val asks = mutableListOf<AgentAsk>()
    val slug: String get() = "$cmd-${id.removePrefix("%")}"
    val screen: String get() = lines.joinToString("\n")

    /** Writes typed text into the screen as a terminal line would take it; returns the bytes a terminal echoes. */
    fun type(text: String): String {
        val echo = StringBuilder()
        var i = 0
        var afterCr = false
        while (i < text.length) {
            val c = text[i]
            when {
                c == '\u001b' -> {
                    // An escape sequence (arrow keys and the like) moves nothing on this plain screen.
                    if (i + 1 < text.length && text[i + 1] == '[') {
                        i += 2
                        while (i < text.length && text[i].code !in 0x40..0x7e) i++
                    } else i++
                }
                c == '\n' && afterCr -> Unit
                c == '\r' || c == '\n' -> { lines.add(""); echo.append("\r\n") }
                c == '\u007f' || c == '\b' -> if (lines.last().isNotEmpty()) {
                    lines[lines.size - 1] = lines.last().dropLast(1); echo.append("\b \b")
                }
                c == '\u0003' -> { lines[lines.size - 1] += "^C"; lines.add(""); echo.append("^C\r\n") }
                c < ' ' && c != '\t' -> Unit
                else -> { lines[lines.size - 1] += c; echo.append(c) }
            }
            afterCr = c == '\r'
            i++
        }
        while (lines.size > MAX_LINES) lines.removeAt(0)
        seq++
        lastActivityMs = now()
        return echo.toString()
    }
}

/** A question a pane's agent asks the user; [answer] is set once the user answers or dismisses it. */
class AgentAsk(val id: String, val pane: Pane, val questions: JsonArray) {
    var answer: JsonObject? = null
}

class Task(val id: String, var title: String, val agentTeam: String, val priority: String?, val tags: List<String>, val createdBy: String) {
    var status = "new"
    var note: String? = null
    var workingPane: String? = null
    val images = mutableListOf<String>()
    val createdAtMs = now()
    var updatedAtMs = now()
    val events = mutableListOf<JsonObject>()
}

class InboxMsg(val id: Long, val slug: String, val display: String, val paneId: String?, val body: String, val direction: String, val imagePaths: List<String>?) {
    val createdAtMs = now()
    var read = direction == "out"
}

class Notice(val id: String, val title: String, val body: String, val kind: String, val payload: JsonObject?) {
    val createdAtMs = now()
    var read = false
}

class StoredFile(val token: String, val name: String, val mime: String, val bytes: ByteArray, val owner: User, val agentSlug: String?, val agentDisplay: String?) {
    val uploadedAtMs = now()
}

/** A terminal WebSocket attached to a pane. */
class Attachment(val ws: WsContext, val pane: Pane, var mode: String)

/** An open server-sent event stream: its kind, and the pane or daemon it is for. */
class Stream(val user: User, val kind: String, val paneId: String?, val daemonId: Int?, val client: SseClient) {
    fun send(event: String, data: JsonElement) = synchronized(this) {
        if (!client.terminated()) runCatching { client.sendEvent(event, data.toString()) }
    }
}

class ApiError(val status: Int, val body: JsonObject) : RuntimeException(body.toString())

const val MAX_LINES = 1000
private val random = SecureRandom()

fun now(): Long = System.currentTimeMillis()
fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }
fun letters(n: Int): String = (1..n).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")

/** Kotlin values as JSON; null members are left out, as the app's decoders expect absent keys. */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> error("no JSON form for ${v::class}")
}

fun obj(vararg p: Pair<String, Any?>): JsonObject = j(mapOf(*p)) as JsonObject

fun fail(status: Int, error: String, vararg extra: Pair<String, Any?>): Nothing =
    throw ApiError(status, obj("error" to error, *extra))

fun Context.send(body: JsonElement, status: Int = 200) {
    status(status).contentType("application/json").result(body.toString())
}

fun Context.ok(vararg p: Pair<String, Any?>) = send(obj("ok" to true, *p))

fun Context.jsonBody(): JsonObject =
    runCatching { Json.parseToJsonElement(body()).jsonObject }.getOrElse { JsonObject(emptyMap()) }

fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.i(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.b(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

fun Context.session(): Session = attribute<Session>("session") ?: fail(401, "unauthorized")
val Context.user: User get() = session().user
fun Context.intQuery(name: String): Int? = queryParam(name)?.toIntOrNull()
