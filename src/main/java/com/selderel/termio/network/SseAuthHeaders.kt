package com.selderel.termio.network

/** Daemon-channel SSE auth headers — delegates to [RelayClient.authHeaders]. */
internal class SseAuthHeaders(private val client: RelayClient) : () -> Map<String, String> {
    /**
     * Calls authHeaders() on every invocation, so no header map is cached.
     */
    override fun invoke(): Map<String, String> = client.authHeaders()
}
