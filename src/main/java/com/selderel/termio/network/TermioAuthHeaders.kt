package com.selderel.termio.network

/**
 * Helpers for the auth headers sent on signed-in requests:
 * `Authorization: Bearer <jwt>` plus the app version headers.
 *
 * Kept as a small pure object so callers can build the auth + version headers
 * without plumbing an HTTP client.
 */
object TermioAuthHeaders {
    const val APP_VERSION = "X-Termio-App-Version"
    const val APP_BUILD = "X-Termio-App-Build"

    /**
     * Builds the `Authorization: Bearer <jwt>` header for a signed-in caller,
     * or an empty map when [jwt] is null/blank (signed-out / guest).
     */
    fun forJwt(jwt: String?): Map<String, String> {
        // A null or blank jwt returns an empty map, so guests get no version headers either.
        if (jwt.isNullOrBlank()) return emptyMap()
        // LinkedHashMap keeps insertion order: Authorization first, then the version headers.
        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "Bearer $jwt"
        headers.putAll(appVersionHeaders())
        return headers
    }

    /**
     * Mobile app version headers. Omitted when [versionName] is blank.
     */
    fun appVersionHeaders(
        versionName: String = "0.1.195",
        versionCode: Int = 221,
    ): Map<String, String> {
        // Trimmed so a whitespace-only name counts as blank; " 1.0 " is sent as "1.0".
        val v = versionName.trim()
        if (v.isEmpty()) return emptyMap()
        return mapOf(
            APP_VERSION to v,
            APP_BUILD to versionCode.toString(),
        )
    }
}
