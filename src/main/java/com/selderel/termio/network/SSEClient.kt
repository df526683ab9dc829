package com.selderel.termio.network

import com.selderel.termio.model.termioJson
import com.selderel.termio.util.AppForegroundState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reconnecting Server-Sent Events client over OkHttp.
 *
 * Owns reconnect with exponential backoff, foreground gating
 * ([AppForegroundState]), and ~[RECONNECT_GRACE_MS] signal suppression via
 * [ReconnectSignalGate]. Dispatches `event:` / `data:` lines, decoding `data:`
 * into [T] via the supplied deserializer.
 *
 * ## Callbacks vs. Kotlin Flow
 *
 * This is a general-purpose SSE primitive, so its payloads are `Flow`s rather
 * than callbacks:
 *  - [stream] returns a decoded [Flow] of component [T] (events other than
 *    [eventName] and any element that fails to decode are skipped — a
 *    malformed/unknown push never tears down the stream),
 *  - [rawFrameStream] drains raw `{event, data}` [Frame]s for consumers that
 *    need unknown events passed through.
 * The pane-cap condition (HTTP 402) is thrown as a typed paywall error, so
 * callers never string-match errors.
 *
 * Callbacks that do remain on these flows fire as ordinary suspend calls
 * *between* emissions on the connection's IO dispatcher:
 *  - [onOpen] — connected and emitting.
 *  - [onReconnecting] — handed to [ReconnectSignalGate], which is told of each
 *    connect and of each drop before sleeping to reconnect.
 */
class SSEClient(
    private val client: OkHttpClient,
    private val authHeaderProvider: () -> Map<String, String> = { emptyMap() },
    private val json: Json = termioJson,
    /**
     * Invoked when the relay answers 401/403 — i.e. the access token is dead.
     *
     * The offending access token (without its `Bearer ` prefix) is passed as
     * the argument so the handler can ignore a stale 401.
     */
    private val onUnauthorized: (accessToken: String?) -> Unit = {},
) {
    data class Frame(val event: String, val data: String)

    /**
     * Component [T] events from [url] using [eventName]. Reconnects with
     * exponential backoff and foreground gating.
     */
    fun <T> stream(
        url: HttpUrl,
        eventName: String,
        deserializer: DeserializationStrategy<T>,
        additionalHeaders: Map<String, String> = emptyMap(),
        onReconnecting: ((Boolean) -> Unit)? = null,
        onOpen: (suspend () -> Unit)? = null,
    ): Flow<T> = stream({ url }, eventName, deserializer, additionalHeaders, onReconnecting, onOpen)

    /**
     * Component [T] events, with the URL resolved lazily by [urlProvider] at
     * EVERY (re)connect attempt instead of once at Flow construction.
     */
    fun <T> stream(
        urlProvider: () -> HttpUrl,
        eventName: String,
        deserializer: DeserializationStrategy<T>,
        additionalHeaders: Map<String, String> = emptyMap(),
        onReconnecting: ((Boolean) -> Unit)? = null,
        onOpen: (suspend () -> Unit)? = null,
    ): Flow<T> = flow {
        connectionFlow(urlProvider, additionalHeaders, onReconnecting, onOpen).collect { frame ->
            if (frame.event != eventName) return@collect
            // One poisoned frame must not tear down the whole stream — skip it.
            val value = Result.runCatching { json.decodeFromString(deserializer, frame.data) }.getOrNull()
            // A null decode result is dropped the same way as a failed decode, even when T is
            // nullable.
            if (value != null) emit(value)
        }
    }

    /** Raw `{event, data}` frames (including unknown/`custom` ones). */
    fun rawFrameStream(
        url: HttpUrl,
        additionalHeaders: Map<String, String> = emptyMap(),
        onOpen: (suspend () -> Unit)? = null,
    ): Flow<Frame> = connectionFlow({ url }, additionalHeaders, null, onOpen)

    /** Raw frames with a lazily-resolved URL — see the provider [stream] doc. */
    fun rawFrameStream(
        urlProvider: () -> HttpUrl,
        additionalHeaders: Map<String, String> = emptyMap(),
        onReconnecting: ((Boolean) -> Unit)? = null,
        onOpen: (suspend () -> Unit)? = null,
    ): Flow<Frame> = connectionFlow(urlProvider, additionalHeaders, onReconnecting, onOpen)

    // Runs on Dispatchers.IO through flowOn, so onOpen and the blocking reads execute there.
    private fun connectionFlow(
        urlProvider: () -> HttpUrl,
        additionalHeaders: Map<String, String>,
        onReconnecting: ((Boolean) -> Unit)?,
        onOpen: (suspend () -> Unit)?,
    ): Flow<Frame> = flow {
        // Per-flow gate on a child scope: delayed signals can't fire after the
        // collector cancels. See ReconnectSignalGate.
        val gate = onReconnecting?.let {
            // The gate's scope is a child of the collector's Job, so its delayed signals are
            // cancelled along with the collector.
            val signalScope = CoroutineScope(currentCoroutineContext() + Job(currentCoroutineContext()[Job]))
            ReconnectSignalGate(RECONNECT_GRACE_MS, signalScope, it)
        }
        var backoffMs = BACKOFF_START_MS
        try {
            while (currentCoroutineContext().isActive) {
                // Background gating: sit idle until we return to the foreground.
                AppForegroundState.awaitForeground()
                // Evaluated after awaitForeground, so a URL changed while backgrounded is picked
                // up on the next attempt.
                val url = urlProvider()
                try {
                    val request = Request.Builder()
                        .url(url)
                        .header("Accept", "text/event-stream")
                        .header("Cache-Control", "no-cache")
                        .apply {
                            additionalHeaders.forEach { (k, v) -> header(k, v) }
                            // Auth headers are applied last, and header() replaces an existing
                            // value, so they win over an additional header of the same name.
                            authHeaderProvider().forEach { (k, v) -> header(k, v) }
                        }
                        .build()
                    // One call per attempt. A reconnect always builds a fresh request, so header
                    // providers are read again each time.
                    val call = client.newCall(request)
                    // Tie the blocking HTTP call to the collector's job: cancelling
                    // the Flow cancels the call immediately.
                    val cancelHandle = currentCoroutineContext()[Job]!!.invokeOnCompletion(
                        onCancelling = true, invokeImmediately = true,
                    ) { cause -> if (cause != null) call.cancel() }
                    try {
                        val resp = call.execute()
                        resp.use {
                            // The callback runs before the throw. HttpStatus is rethrown by the
                            // RelayError catch, so no reconnect follows.
                            if (it.code == 401 || it.code == 403) {
                                // Hand the dead access token back so the handler can
                                // tell whether it is still the installed one
                                // (see [onUnauthorized]).
                                onUnauthorized(request.header("Authorization")?.removePrefix("Bearer "))
                                throw RelayError.HttpStatus(it.code)
                            }
                            // Pane-cap 402 → the typed paywall error.
                            if (it.code == 402) {
                                val body = it.body?.string().orEmpty()
                                throw PaywallHttpError.decode(body, "pane_cap_exceeded")
                            }
                            if (it.code !in 200..299) {
                                throw IOException("SSE bad status ${it.code}")
                            }
                            // Reset only after a 2xx. Failed statuses and transport errors keep
                            // growing the delay.
                            backoffMs = BACKOFF_START_MS
                            gate?.connected()
                            onOpen?.invoke()

                            val body = it.body ?: throw IOException("SSE no body")
                            val src = body.source()
                            val frames = ArrayDeque<Frame>()
                            // The parser callback cannot suspend, so frames are queued and drained
                            // after each line. Arrival order is kept.
                            val parser = SseLineParser { frames.add(it) }
                            // Going to the background ends the read. That counts as a drop: the
                            // gate is told, the backoff delay runs, and then the loop waits for
                            // the foreground.
                            while (currentCoroutineContext().isActive &&
                                AppForegroundState.isForeground()
                            ) {
                                // Null means the server closed the stream. That is handled like a
                                // drop and reconnected.
                                val line = src.readUtf8Line() ?: break
                                parser.feed(line)
                                while (frames.isNotEmpty()) emit(frames.removeFirst())
                            }
                            // Flushes a frame whose terminating blank line never arrived before
                            // EOF or the background exit.
                            parser.finish()
                            while (frames.isNotEmpty()) emit(frames.removeFirst())
                        }
                    } finally {
                        // Removes the cancellation hook so it cannot cancel a call from an earlier
                        // attempt once the collector later cancels.
                        cancelHandle.dispose()
                    }
                } catch (e: RelayError) {
                    throw e  // relay errors end the Flow
                } catch (e: CancellationException) {
                    // Must stay ahead of the catch-all, or cancellation would be treated as a
                    // transport error and retried.
                    throw e
                } catch (_: Exception) {
                    // transient transport error → back off and reconnect
                }
                // A call cancelled through the handle surfaces as an IOException and is swallowed
                // by the catch-all. This check leaves the loop instead of backing off.
                if (!currentCoroutineContext().isActive) break
                // Reconnect signal, deferred by the gate's grace window.
                gate?.disconnected()
                delay(backoffMs)
                // Doubles per failed attempt: 1s, 2s, 4s, 8s, 16s, then capped at 30s.
                backoffMs = minOf(backoffMs * 2, BACKOFF_MAX_MS)
            }
        } finally {
            // Flow cancelled/completed: discard any pending signal so it can't
            // fire after the collector left.
            gate?.cancel()
        }
    }.flowOn(Dispatchers.IO)

    private companion object {
        /** SSE "…" suppression window. */
        const val RECONNECT_GRACE_MS: Long = 5_000

        const val BACKOFF_START_MS: Long = 1_000
        const val BACKOFF_MAX_MS: Long = 30_000
    }
}
