package com.selderel.termio.network

import java.util.concurrent.CancellationException

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Execute [request] and return (httpCode, body). Never throws on a non-2xx
 * status — the caller reads the code itself.
 *
 * Unless [suppressAuthExpiry] is set, a 401 clears the session via
 * clearIfCurrent(tokenUsed), keyed to the Bearer token sent in the request;
 * `onUnauthorized` runs when that clear happens. If the token was sent but is no
 * longer the current one (the session was replaced meanwhile), this call is
 * stale and a CancellationException is thrown.
 */
internal fun RelayClient.executeRelayCall(
    httpClient: OkHttpClient,
    request: Request,
    suppressAuthExpiry: Boolean,
): Pair<Int, String> =
    httpClient.newCall(request).execute().use { response ->
        if (response.code == 401 && !suppressAuthExpiry) {
            val tokenUsed = request.header("Authorization")?.removePrefix("Bearer ")
            val cleared = tokenStore.clearIfCurrent(tokenUsed) {
                onUnauthorized()
            }
            // Without an Authorization header tokenUsed is null, so this never throws and the 401
            // code is returned normally.
            if (tokenUsed != null && !cleared) {
                // On the JVM this is the type coroutines treat as cancellation, so callers see the
                // call cancelled rather than failed.
                throw CancellationException("session replaced during request")
            }
        }
        // The body is read inside use, before the response closes; a missing body becomes "".
        response.code to (response.body?.string() ?: "")
    }
