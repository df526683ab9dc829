/*
 * Keeps one terminal mirror session on a single WebSocket, decoding binary frames into Listener
 * callbacks and encoding outbound input, resize and diagnostic frames. All connection state is
 * guarded by one lock, and socket callbacks compare the delivering socket with the current one, so
 * events from a replaced socket are dropped. While the app is in the foreground, a heartbeat pings
 * on a timer and reopens the socket after repeated missed pongs. Drops schedule a backoff
 * reconnect unless the user detached, the server ended the session or the failure is permanent;
 * after detach, every later connect, reattach or reconnect returns early.
 */
package com.selderel.termio.terminal

import com.selderel.termio.network.PaywallHttpError
import com.selderel.termio.network.RelayError
import com.selderel.termio.util.AppForegroundState
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Mirror transport over a WebSocket, with a foreground-only heartbeat and
 * automatic reconnect with backoff.
 */
class TerminalMirrorClient internal constructor(
    private val listener: Listener,
    private val backoff: Backoff,
    private val scheduler: ReconnectScheduler,
    private val socketFactory: SocketFactory,
    private val heartbeatScheduler: ReconnectScheduler = ExecutorReconnectScheduler(),
) {
    /**
     * Opens a socket that reports to the given listener; every open, reopen and reconnect goes
     * through it.
     */
    fun interface SocketFactory {
        fun open(listener: WebSocketListener): WebSocket
    }

    /**
     * Callbacks are invoked outside the lock, on whichever thread delivers the socket event.
     */
    interface Listener {
        fun onReady(payload: TerminalProtocol.ReadyPayload)
        fun onOutput(data: ByteArray)
        fun onExit(payload: TerminalProtocol.ExitPayload)
        fun onError(message: String)
        fun onReconnecting(attempt: Int, delayMs: Long)
        fun onGeometry(cols: Int, rows: Int)
        fun onHistory(data: ByteArray) {}
        fun onHistoryEnd() {}
        fun onHistoryOlder(data: ByteArray) {}
        fun onHistoryOlderEnd(atTop: Boolean, lines: Int) {}
        fun onMouseMode(enabled: Boolean) {}
        fun onPongMode(mode: String) {}
        fun onDaemonMode(mode: String) {}
        fun onNotice(payload: TerminalProtocol.NoticePayload) {}
        /** 服务端以 402 拒绝升级时回调。 */
        fun onPaywallRequired(body: RelayError.PaywallRequired) {}
    }

    /**
     * Wires a default Backoff, separate executor schedulers for reconnects and heartbeats, and a
     * factory that adds the auth headers to each handshake.
     */
    constructor(
        wsClient: OkHttpClient,
        url: HttpUrl,
        authHeaders: Map<String, String>,
        listener: Listener,
    ) : this(
        listener = listener,
        backoff = Backoff(),
        scheduler = ExecutorReconnectScheduler(),
        socketFactory = defaultSocketFactory(wsClient, url, authHeaders),
        heartbeatScheduler = ExecutorReconnectScheduler(),
    )

    /**
     * Guards every mutable field below; ws and the two end flags are also volatile so the send
     * methods can read ws without taking the lock.
     */
    private val lock = Any()
    @Volatile
    private var ws: WebSocket? = null
    @Volatile
    private var closedByUser = false
    @Volatile
    private var serverEnded = false
    /**
     * Count of consecutive reconnects, used as the backoff index and reset to zero by each Ready
     * frame.
     */
    private var attempt = 0
    private var pendingReconnect: ReconnectScheduler.Handle? = null
    private var pendingHeartbeat: ReconnectScheduler.Handle? = null
    /**
     * True only between a heartbeat ping and the next inbound frame or pong timeout.
     */
    private var awaitingPong = false
    /**
     * Consecutive pong timeouts with no inbound frame in between.
     */
    private var missedPongs = 0

    fun connect() {
        synchronized(lock) {
            if (closedByUser || serverEnded) return
            openLocked()
        }
    }

    private fun openLocked() {
        // ws is replaced before the heartbeat restarts, so later pings go to the new socket and
        // events from the old one fail the identity check.
        ws = socketFactory.open(socketListener)
        startHeartbeatLocked()
    }

    private fun startHeartbeatLocked() {
        // Cancelling the previous timer keeps a single heartbeat chain running.
        pendingHeartbeat?.cancel()
        awaitingPong = false
        missedPongs = 0
        scheduleNextPingLocked()
    }

    private fun stopHeartbeatLocked() {
        pendingHeartbeat?.cancel()
        pendingHeartbeat = null
        awaitingPong = false
        missedPongs = 0
    }

    private fun scheduleNextPingLocked() {
        awaitingPong = false
        // Each timer schedules its successor, so the stored handle is the only thing that can stop
        // the chain.
        pendingHeartbeat = heartbeatScheduler.schedule(PING_INTERVAL_MS, ::onPingTimer)
    }

    private fun onPingTimer() {
        synchronized(lock) {
            if (closedByUser || serverEnded) return
            // In the background no ping is sent and awaitingPong stays false, so the timer just
            // rechecks later without counting a miss.
            if (!AppForegroundState.isForeground()) {
                pendingHeartbeat = heartbeatScheduler.schedule(PING_INTERVAL_MS, ::onPingTimer)
                return
            }
            ws?.send(TerminalProtocol.encodePing().toByteString())
            awaitingPong = true
            // With no inbound frames: ping at 10 s, first timeout at 25 s (missedPongs 1), ping at
            // 35 s, second timeout at 50 s, which triggers reattach.
            pendingHeartbeat = heartbeatScheduler.schedule(PONG_TIMEOUT_MS, ::onPongTimeout)
        }
    }

    private fun onPongTimeout() {
        val shouldReattach = synchronized(lock) {
            // A timeout that fired after inbound activity cleared awaitingPong does nothing.
            if (!awaitingPong) return@synchronized false
            if (closedByUser || serverEnded) return@synchronized false
            missedPongs += 1
            if (missedPongs >= MAX_MISSED_PONGS) {
                pendingHeartbeat = null
                awaitingPong = false
                return@synchronized true
            }
            scheduleNextPingLocked()
            false
        }
        // reattach is called after the lock block ends; it takes the lock itself.
        if (shouldReattach) {
            reattach()
        }
    }

    private fun onInboundActivityLocked() {
        // Any inbound frame from the current socket counts as liveness, not only a pong.
        missedPongs = 0
        if (awaitingPong) {
            pendingHeartbeat?.cancel()
            scheduleNextPingLocked()
        }
    }

    /**
     * While no socket is current, such as during a reconnect delay, the frame is silently not
     * sent.
     */
    fun sendInput(bytes: ByteArray) {
        ws?.send(TerminalProtocol.encodeInput(bytes).toByteString())
    }

    fun sendResize(cols: Int, rows: Int) {
        ws?.send(TerminalProtocol.encodeResize(cols, rows).toByteString())
    }

    fun sendRenderAnomaly(json: String) {
        ws?.send(TerminalProtocol.encodeRenderAnomaly(json).toByteString())
    }

    /**
     * Unlike the heartbeat, this ping sets no pong timeout.
     */
    fun sendPing() {
        ws?.send(TerminalProtocol.encodePing().toByteString())
    }

    fun sendHistoryMore() {
        ws?.send(TerminalProtocol.encodeHistoryMore().toByteString())
    }

    fun sendContentParity(json: String) {
        ws?.send(TerminalProtocol.encodeContentParity(json).toByteString())
    }

    fun sendOpenLatency(payload: TerminalProtocol.OpenLatencyPayload) {
        ws?.send(TerminalProtocol.encodeOpenLatency(payload).toByteString())
    }

    /**
     * Closes the current socket and opens a fresh one at once without touching attempt; the old
     * socket's later close or failure is ignored by onDrop because another socket is current.
     */
    fun reattach() {
        synchronized(lock) {
            if (closedByUser || serverEnded) return
            pendingReconnect?.cancel()
            pendingReconnect = null
            val previous = ws
            ws = null
            if (previous != null) {
                runCatching { previous.close(1000, "reattach") }
            }
            openLocked()
        }
    }

    /**
     * Captures the socket under the lock, then sends the detach frame and closes it outside the
     * lock; runCatching keeps a send or close failure from skipping the scheduler shutdown.
     */
    fun detach() {
        val current = synchronized(lock) {
            if (closedByUser) return
            closedByUser = true
            pendingReconnect?.cancel()
            pendingReconnect = null
            stopHeartbeatLocked()
            ws.also { ws = null }
        }
        if (current != null) {
            runCatching { current.send(TerminalProtocol.encodeDetach().toByteString()) }
            runCatching { current.close(1000, "detach") }
        }
        scheduler.shutdown()
        heartbeatScheduler.shutdown()
    }

    internal val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(lock) {
                // Frames from a socket that is no longer current are discarded before decoding.
                if (ws !== webSocket) return
                onInboundActivityLocked()
            }
            val frame = TerminalProtocol.decode(bytes)
            when (frame) {
                is TerminalProtocol.Frame.Ready -> {
                    // A Ready frame means the connection succeeded, so the next drop starts the
                    // backoff again from index zero.
                    synchronized(lock) { attempt = 0 }
                    listener.onReady(frame.payload)
                }
                is TerminalProtocol.Frame.Output -> listener.onOutput(frame.data)
                is TerminalProtocol.Frame.Exit -> {
                    // This exit reason reopens the socket; any other Exit, like any Error, sets
                    // serverEnded, which stops the heartbeat chain and turns later drops into
                    // Ignore.
                    if (frame.payload.reason == "peer_exited_retry") {
                        reattach()
                    } else {
                        synchronized(lock) { serverEnded = true }
                        listener.onExit(frame.payload)
                    }
                }
                is TerminalProtocol.Frame.Error -> {
                    synchronized(lock) { serverEnded = true }
                    listener.onError(frame.payload.message)
                }
                is TerminalProtocol.Frame.Geometry -> listener.onGeometry(frame.cols, frame.rows)
                is TerminalProtocol.Frame.History -> listener.onHistory(frame.data)
                TerminalProtocol.Frame.HistoryEnd -> listener.onHistoryEnd()
                is TerminalProtocol.Frame.HistoryOlder -> listener.onHistoryOlder(frame.data)
                is TerminalProtocol.Frame.HistoryOlderEnd ->
                    listener.onHistoryOlderEnd(frame.payload.atTop, frame.payload.lines)
                // Server pings get no reply here; they only counted as activity above.
                TerminalProtocol.Frame.Ping -> Unit
                is TerminalProtocol.Frame.Pong -> {
                    // Empty mode strings are treated the same as absent ones.
                    frame.payload.daemonMode?.takeIf { it.isNotEmpty() }?.let(listener::onDaemonMode)
                    frame.payload.mode?.takeIf { it.isNotEmpty() }?.let(listener::onPongMode)
                }
                is TerminalProtocol.Frame.Notice -> listener.onNotice(frame.payload)
                is TerminalProtocol.Frame.MouseMode -> listener.onMouseMode(frame.enabled)
                is TerminalProtocol.Frame.Unknown -> Unit
            }
        }

        // Text frames are ignored and do not count as heartbeat activity.
        override fun onMessage(webSocket: WebSocket, text: String) = Unit

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replying with 1000 completes the close handshake; the drop itself is handled in
            // onClosed.
            runCatching { webSocket.close(1000, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A clean close is never permanent, so it reconnects unless the session has already
            // ended.
            dispatch(onDrop(webSocket, permanent = false, message = null))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // 402：按永久失败处理，交给权益拦截而不是重试提示。
            if (response?.code == 402) {
                // If reading the body throws, decoding falls back to the default code.
                val body = runCatching { response.body?.string() }.getOrNull()
                val required = PaywallHttpError.decode(body ?: "", "pro_required")
                val action = onDrop(webSocket, permanent = true, message = required.detailMessage)
                // Only a drop of the current, still active socket reaches the paywall callback,
                // and the Fail action is not dispatched, so onError is not called for a 402.
                if (action is DropAction.Fail) listener.onPaywallRequired(required)
                return
            }
            // Only the handshake's own HTTP status can make a drop permanent;
            // a failure without a response is always retried.
            val code = response?.code
            // For example, a 503 failure yields "<message> (HTTP 503)" and is retried.
            val suffix = if (code == null) "" else " (HTTP $code)"
            val action = onDrop(
                webSocket = webSocket,
                permanent = isPermanentStatus(code),
                message = (t.message ?: "connection failed") + suffix,
            )
            dispatch(action)
        }
    }

    private fun onDrop(webSocket: WebSocket, permanent: Boolean, message: String?): DropAction = synchronized(lock) {
        // Only a different current socket causes Ignore; when ws is null, the drop still clears
        // state and decides on a retry.
        if (ws != null && ws !== webSocket) return@synchronized DropAction.Ignore
        ws = null
        stopHeartbeatLocked()
        // The socket and heartbeat are cleared before this check, so a late drop after detach or
        // server end still leaves no heartbeat running.
        if (closedByUser || serverEnded) return@synchronized DropAction.Ignore
        if (permanent) {
            serverEnded = true
            return@synchronized DropAction.Fail(message ?: "connection failed")
        }
        // The first drop after Ready uses delayMs(0) and reports Reconnect(1, delay); a second
        // drop before Ready uses delayMs(1) and reports attempt 2.
        val delay = backoff.delayMs(attempt)
        val nextAttempt = attempt + 1
        attempt = nextAttempt
        pendingReconnect?.cancel()
        // Cancelling any earlier pending reconnect keeps a single reconnect scheduled.
        pendingReconnect = scheduler.schedule(delay) { runReconnect() }
        DropAction.Reconnect(nextAttempt, delay)
    }

    private fun runReconnect() {
        synchronized(lock) {
            pendingReconnect = null
            // A detach or server end may have happened during the backoff delay.
            if (closedByUser || serverEnded) return
            openLocked()
        }
    }

    private fun dispatch(action: DropAction) {
        when (action) {
            is DropAction.Reconnect -> listener.onReconnecting(action.attempt, action.delayMs)
            is DropAction.Fail -> listener.onError(action.message)
            DropAction.Ignore -> Unit
        }
    }

    /**
     * For example, 401 fails permanently, while 408, 429, 503 and a missing response are retried.
     */
    private fun isPermanentStatus(code: Int?): Boolean =
        code != null && code in 400..499 && code != 408 && code != 429

    private sealed interface DropAction {
        data class Reconnect(val attempt: Int, val delayMs: Long) : DropAction
        data class Fail(val message: String) : DropAction
        data object Ignore : DropAction
    }

    companion object {
        private const val PING_INTERVAL_MS = 10_000L
        private const val PONG_TIMEOUT_MS = 15_000L
        private const val MAX_MISSED_PONGS = 2

        private fun defaultSocketFactory(
            wsClient: OkHttpClient,
            url: HttpUrl,
            authHeaders: Map<String, String>,
        ): SocketFactory {
            // Shared by every open from this factory, and so by one client; it is only touched
            // from openLocked, under the client's lock.
            var firstOpen = true
            return SocketFactory { listener ->
                val openUrl = if (!firstOpen && url.queryParameter("openId") != null) {
                    url.newBuilder().setQueryParameter("openReason", "transport_reattach").build()
                } else {
                    url
                }
                firstOpen = false
                val requestBuilder = Request.Builder().url(openUrl)
                // header() replaces any earlier value with the same name, so each header is sent
                // once.
                authHeaders.forEach { (name, value) -> requestBuilder.header(name, value) }
                wsClient.newWebSocket(
                    requestBuilder.build(),
                    listener,
                )
            }
        }
    }
}
