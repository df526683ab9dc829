package com.selderel.termio.push

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * FCM wiring hub.
 *
 * A tapped push's target is buffered in [pending] until it is consumed.
 * An FCM token received before a registrar is attached is cached in [pendingToken]
 * and submitted once [attachRegistrar] is called.
 */
class PushManager(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val _pending = MutableStateFlow<PushDestination?>(null)
    val pending: StateFlow<PushDestination?> = _pending.asStateFlow()

    /** Cached FCM token, waiting for a registrar. */
    private var pendingToken: String? = null

    /** Posts a token; null until [attachRegistrar] is called. */
    private var registrar: (suspend (token: String) -> Unit)? = null

    /** Attaches the token registrar; a token cached earlier is caught up. */
    fun attachRegistrar(register: suspend (token: String) -> Unit) {
        registrar = register
        // Cleared before submitting so the cached token is sent only once.
        pendingToken?.let {
            pendingToken = null
            submit(it)
        }
    }

    /** Called from the FCM service's onNewToken. Caches the token until a registrar is attached. */
    fun onNewToken(token: String) {
        // Only the latest token is cached; an earlier unsent one is overwritten.
        if (registrar == null) {
            pendingToken = token
        } else {
            submit(token)
        }
    }

    private fun submit(token: String) {
        // With no registrar the token is dropped, not cached.
        val register = registrar ?: return
        scope.launch {
            // A failed registration is logged and not retried or rethrown.
            runCatching { register(token) }
                .onFailure { Log.w(TAG, "FCM registration pending relay support: ${it.message}") }
        }
    }

    /** Routes a tapped push into the pending deep link. */
    fun deliver(dest: PushDestination?) {
        // A null destination leaves any pending one in place.
        if (dest != null) _pending.value = dest
    }

    /** Consumes the pending deep link. */
    fun consume(): PushDestination? {
        // Read then clear, so each destination is handed out once; null when nothing is pending.
        val dest = _pending.value
        _pending.value = null
        return dest
    }

    companion object {
        private const val TAG = "PushManager"

        @Volatile
        var shared: PushManager? = null
            private set

        // Shared instance, created on first request.
        @Synchronized
        fun require(): PushManager =
            shared ?: PushManager().also { shared = it }
    }
}
