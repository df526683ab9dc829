package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Health snapshot for a user, with one entry per connection leg.
 */
@Serializable
data class ConnectionHealth(
    val userId: Int = 0,
    val legA: Leg,
    val legB: Leg,
    val sampledAtMs: Double = 0.0
) {
    /**
     * Fields missing from the JSON decode as a disconnected leg with null metrics.
     */
    @Serializable
    data class Leg(
        val connected: Boolean = false,
        val state: State = State.DISCONNECTED,
        val rttMs: Double? = null,
        val rttP50Ms: Double? = null,
        val lastSeenMs: Double? = null,
        val relayHost: String? = null,
        val daemonId: Int? = null,
        val machineName: String? = null
    )

    @Serializable
    enum class State {
        /**
         * The lowercase serial names are the wire values, so renaming the constants does not
         * change the JSON.
         */
        @SerialName("active")
        ACTIVE,
        @SerialName("idle")
        IDLE,
        @SerialName("disconnected")
        DISCONNECTED;

        val label: String
            get() = when (this) {
                ACTIVE -> "Active"
                IDLE -> "Idle"
                DISCONNECTED -> "Disconnected"
            }
    }

    companion object {
        /** Format RTT for display, or "—" if null or not finite. */
        fun rttLabel(ms: Double?): String =
            if (ms != null && !ms.isInfinite() && !ms.isNaN()) "${Math.round(ms)}ms" else "\u2014"

        /** Extract the short relay host: drops the port and a leading "relay.", or "—" if empty. */
        fun shortRelayHost(host: String?): String {
            if (host.isNullOrEmpty()) return "\u2014"
            // Only the text before the first colon is kept, so "relay.eu1:443" becomes "eu1"; a
            // host without a prefix or port is returned unchanged.
            return host.split(":", limit = 2).first().let {
                if (it.startsWith("relay.")) it.removePrefix("relay.") else it
            }
        }
    }
}
