/*
 * Every rejection, including a malformed URI or an undecodable value, ends in null instead of an
 * exception.
 */
package com.selderel.termio.ui.pairing

import java.net.URI
import java.net.URLDecoder

/** Extracts the pairing token from a `termio://pair?token=...` QR payload. */
object PairQrTokenParser {
    private const val TOKEN_LENGTH = 64

    fun parse(raw: String): String? {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "termio" || uri.host != "pair") return null
        val rawQuery = uri.rawQuery ?: return null
        return rawQuery
            .split("&")
            .firstNotNullOfOrNull { part ->
                val (k, v) = part.split("=", limit = 2).let { it.getOrNull(0) to it.getOrNull(1) }
                // Length is checked only on the first decodable token, so "token=abc&token=<64
                // chars>" returns null.
                if (k == "token") {
                    // A bare "token" without "=" leaves v null, and the failed decode is caught so
                    // the search moves on.
                    runCatching { URLDecoder.decode(v, "UTF-8") }.getOrNull()
                } else null
            }
            ?.takeIf { it.length == TOKEN_LENGTH }
    }
}
