/*
 * A stand-in for the Termio relay server, for local runs and tests of the Android app.
 *
 * The real relay commands the user's Macs, which are not here, so it is not rebuilt: this plain
 * server answers the requests the app's own client code sends (network/RelayClient.kt, its SSE
 * streams and the terminal WebSocket), with the shapes the app's parsers read, from one state
 * model in memory that the requests build up. It binds to a loopback address only and keeps
 * nothing on disk: a restart starts empty.
 *
 * What it does:
 *  - accounts: register (invite code and public), password login, Google sign-in (the posted ID
 *    token's payload names the account; its signature is not checked), email sign-in codes,
 *    password reset, me, logout, delete; the codes that a real relay would mail are printed on
 *    the console instead. Bearer tokens are issued at sign-in and checked on every request
 *    (401 when unknown, signed out, deleted, or the device was revoked).
 *  - devices: enrollment is approved at once, or held pending for an account that
 *    /admin/hold-devices names until /admin/approve-device approves or declines it (an approved
 *    device or Mac of the account must exist, else the phone needs recovery); status, list,
 *    revoke, recovery (code printed on the console and kept for GET /admin/mail, held for
 *    --recovery-hold-seconds). The app approves no pairing requests here. The plan covers
 *    one phone, the one approved first: a later phone is shut out by the entitlement, which
 *    offers "use this phone" (the app revokes the other phone).
 *  - entitlement: a trial that starts when the account is created (or as /admin/trial says) and
 *    ends after --trial-days (default 7), with its notices; a paid plan that /admin/plan sets,
 *    lapsed once it ends; afterwards the account is free and unpaid, and the entitlement, the
 *    access-status frame and crew creation say so. Nothing is sold here: Play verification and
 *    Stripe intents are refused; --play-billing (or /admin/feature-flag) offers Play billing.
 *  - stand-in Macs: the phone asks for a pair code; POST /admin/claim?code=… plays the Mac that
 *    types it in. POST /admin/qr plays a Mac showing a QR token for the phone to claim. A paired
 *    stand-in Mac is online with three tmux panes (claude, codex, a shell).
 *  - panes: a pane has a text screen and a conversation. What the app sends (messages, keys,
 *    terminal input, uploads) is written into them; no agent runs, so nothing answers. Spawning,
 *    killing, windows, agent groups and crews rearrange the panes.
 *  - the rest the app writes and reads back: tasks, inbox, notifications, files, appearance and
 *    prefs, routing config, tunnels, ports, grants, tmux source, feedback, telemetry, diagnostics.
 *  - more admin requests stand in for the Mac's agents: POST /admin/inbox (an agent writes
 *    to the user's inbox), POST /admin/file (an agent sends a file), POST /admin/task-done (an
 *    agent finishes a task), POST /admin/approval (a pane awaits approval), POST /admin/agent-ask
 *    (an agent asks the user; GET shows the answer), POST /admin/notification. GET /admin/device-tokens?login=… lists the push tokens an account
 *    registered; no push is sent from here.
 *  - the Mac's local servers and builds: POST /admin/listen (the Mac listens on a port, listed as
 *    discovered), POST /admin/require-grant and /admin/grant (its local servers need a grant, which
 *    the Mac gives to the pending request), POST /admin/release (publishes a build in releases.json).
 *
 * What it does not do: run agents or tmux, reach real Macs, tunnel traffic, send mail or pushes,
 * sell or verify purchases, sign or verify tokens cryptographically, persist anything.
 */
package com.selderel.termio.stubs.relay

import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.net.InetAddress
import java.time.Duration
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.fixedRateTimer
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    var port = 8787
    var host = "127.0.0.1"
    var trialDays = 7
    var recoveryHoldSeconds = 0L
    var playBilling = false
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args[++i].toInt()
            "--host" -> host = args[++i]
            "--trial-days" -> trialDays = args[++i].toInt()
            "--recovery-hold-seconds" -> recoveryHoldSeconds = args[++i].toLong()
            "--play-billing" -> playBilling = true
            else -> { System.err.println("usage: --port N [--host 127.0.0.1] [--trial-days N] [--recovery-hold-seconds N] [--play-billing]"); exitProcess(2) }
        }
        i++
    }
    val stub = startRelayStub(port, host, trialDays)
    stub.relay.recoveryHoldMs = recoveryHoldSeconds * 1000
    stub.relay.featureFlags["android_play_billing"] = playBilling
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    Thread.currentThread().join()
}

/** Starts the stand-in on [port] (0 picks a free one; read it back from [RelayStub.port]). */
fun startRelayStub(port: Int): RelayStub = startRelayStub(port, "127.0.0.1", 7)

fun startRelayStub(port: Int, host: String, trialDays: Int): RelayStub {
    require(InetAddress.getByName(host).isLoopbackAddress) { "the relay stand-in binds to a loopback address only, not $host" }
    val relay = Relay(trialDays)
    val app = Javalin.create { config ->
        config.showJavalinBanner = false
        config.http.maxRequestSize = 64L * 1024 * 1024
        config.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofMinutes(10) }
    }
    app.exception(ApiError::class.java) { e, ctx -> ctx.send(e.body, e.status) }
    app.exception(Exception::class.java) { e, ctx ->
        relay.log("error on ${ctx.method()} ${ctx.path()}: $e")
        ctx.send(obj("error" to (e.message ?: e.toString())), 500)
    }
    app.before("/api/*") { ctx -> if (ctx.path() !in PUBLIC) ctx.attribute("session", relay.authenticate(ctx.header("Authorization"))) }
    relay.authRoutes(app)
    relay.paneRoutes(app)
    relay.terminalRoutes(app)
    relay.crewRoutes(app)
    relay.taskRoutes(app)
    relay.inboxRoutes(app)
    relay.miscRoutes(app)
    app.start(host, port)
    relay.port = app.port()
    relay.host = host
    // A comment line now and then keeps idle streams open and finds the closed ones.
    val keepAlive = fixedRateTimer("relay-stub-sse", daemon = true, period = 15_000L) {
        relay.streams.forEach { s -> synchronized(s) { runCatching { s.client.sendComment("keep-alive") } }; if (s.client.terminated()) relay.streams.remove(s) }
    }
    relay.log("Termio relay stand-in on http://$host:${relay.port} (trial $trialDays days)")
    relay.log("pair a stand-in Mac: the app shows a code, then: curl -X POST 'http://$host:${relay.port}/admin/claim?code=CODE'")
    return RelayStub(app, keepAlive, relay)
}

/** A running stand-in; [close] stops it. */
class RelayStub internal constructor(private val app: Javalin, private val timer: Timer, internal val relay: Relay) : AutoCloseable {
    val port: Int get() = relay.port
    override fun close() {
        timer.cancel()
        relay.streams.forEach { runCatching { it.client.close() } }
        app.stop()
    }
}

private val PUBLIC = setOf(
    "/api/auth/login", "/api/auth/google", "/api/auth/register", "/api/auth/register-public",
    "/api/auth/password-reset/request", "/api/auth/password-reset/confirm",
    "/api/auth/email-code/request", "/api/auth/email-code/confirm", "/api/plans",
)

class PairCode(val code: String, val user: User, val expiresAtMs: Long) { var daemon: Daemon? = null }
class QrToken(val token: String, val machineName: String) { var daemon: Daemon? = null }

class Relay(val trialDays: Int) {
    val lock = Any()
    var port = 0
    var host = "127.0.0.1"
    /** How long a confirmed device recovery is held before it may complete (--recovery-hold-seconds). */
    var recoveryHoldMs = 0L
    /** What /api/feature-flags tells the app (--play-billing, /admin/feature-flag). */
    val featureFlags = linkedMapOf("android_play_billing" to false)
    val users = mutableListOf<User>()
    val sessions = HashMap<String, Session>()
    val daemons = mutableListOf<Daemon>()
    val crews = mutableListOf<Crew>()
    val pairCodes = HashMap<String, PairCode>()
    val qrTokens = HashMap<String, QrToken>()
    val releases = mutableListOf<JsonObject>()
    val files = HashMap<String, StoredFile>()
    val uploads = HashMap<String, StoredFile>()
    val pendingImages = HashMap<String, MutableList<String>>()
    val pendingTexts = HashMap<String, String>()
    val attached = java.util.concurrent.ConcurrentHashMap<String, Attachment>()
    val sendStates = HashMap<String, String>()
    val mailCodes = HashMap<String, String>()
    val streams = CopyOnWriteArrayList<Stream>()
    private var counter = 0
    private var paneCounter = 0
    fun next(): Int = ++counter
    fun nextPane(): Int = ++paneCounter

    fun log(msg: String) = println("[relay-stub] $msg").also { System.out.flush() }

    fun <T> locked(block: () -> T): T = synchronized(lock, block)

    /** The session of a bearer token; 401 for a token it never issued or that is no longer good. */
    fun authenticate(header: String?): Session = locked {
        val token = header?.removePrefix("Bearer ")?.trim()
        val session = token?.let { sessions[it] } ?: fail(401, "unauthorized")
        val device = session.deviceId?.let { session.user.devices[it] }
        if (session.user !in users || device?.status == "revoked") fail(401, "unauthorized")
        device?.lastSeenMs = now()
        session
    }

    fun daemonsOf(user: User) = daemons.filter { it.owner === user }
    fun panesOf(user: User, daemonId: Int? = null) =
        daemonsOf(user).filter { daemonId == null || it.id == daemonId }.flatMap { it.panes }

    /** A pane id as the app may send it: bare (`%3`) or with its daemon (`d1/%3`). */
    fun bare(id: String) = id.replace(Regex("^d\\d+/"), "")

    fun pane(user: User, id: String?): Pane =
        panesOf(user).firstOrNull { it.id == bare(id ?: "") } ?: fail(404, "pane not found")

    /** The named daemon, or with none named the user's first; 503 (the Mac is offline) when none is paired. */
    fun daemon(user: User, id: Int?): Daemon =
        daemonsOf(user).firstOrNull { id == null || it.id == id }
            ?: if (id == null) fail(503, "no Mac is paired", "reason" to "no_daemon") else fail(404, "daemon not found")

    fun sse(app: Javalin, path: String, kind: String, initial: (Stream, Context) -> Unit) {
        app.sse(path) { client ->
            val ctx = client.ctx()
            val stream = Stream(ctx.user, kind, ctx.queryParam("paneId")?.let(::bare), ctx.intQuery("daemonId"), client)
            client.keepAlive()
            client.onClose { streams.remove(stream) }
            locked { initial(stream, ctx); streams.add(stream) }
        }
    }

    fun push(user: User, kind: String, event: String, data: JsonElement, match: (Stream) -> Boolean = { true }) =
        streams.filter { it.user === user && it.kind == kind && match(it) }.forEach { it.send(event, data) }
}
