/*
 * Maps failures from generating and claiming pairing codes to user-facing messages. Each function
 * checks relay HTTP statuses first, then the daemon-offline case, then I/O failures, and otherwise
 * falls back to the exception's own message. Both functions share the 429, server-error, offline
 * and connectivity wording, while claim errors also distinguish bad codes from expired or used
 * ones.
 */
package com.selderel.termio.ui.pairing

import com.selderel.termio.network.RelayError
import java.io.IOException

fun pairTokenGenerationErrorCopy(e: Throwable): String = when (e) {
    is RelayError.HttpStatus -> when (e.code) {
        in 500..599 -> "Server error generating a pairing code — please try again."
        429 -> "Too many attempts — please wait a moment and try again."
        else -> "Couldn't generate a pairing code (HTTP ${e.code})."
    }
    is RelayError.DaemonOffline -> "Server is unavailable — try again."
    is IOException -> "Couldn't reach the server. Check your connection."
    else -> "Couldn't generate a pairing code. ${e.message.orEmpty()}".trim()
}

fun pairClaimErrorCopy(e: Throwable): String = when (e) {
    is RelayError.HttpStatus -> when (e.code) {
        // A 400 or 404 is treated as a malformed or unknown code.
        400, 404 -> "That code doesn't look right — scan the QR again."
        // A 409 or 410 is treated as a code that is stale or already consumed, so the user is told
        // to generate a new one.
        409, 410 -> "That code has expired or was already used — generate a new one."
        429 -> "Too many attempts — please wait a moment and try again."
        in 500..599 -> "Server error — please try again."
        else -> "Couldn't pair (HTTP ${e.code})."
    }
    is RelayError.DaemonOffline -> "Server is unavailable — try again."
    is IOException -> "Couldn't reach the server. Check your connection."
    else -> "Couldn't pair. ${e.message.orEmpty()}".trim()
}
