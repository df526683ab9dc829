package com.selderel.termio.network

import com.selderel.termio.model.TargetGrantRequirement
import com.selderel.termio.model.termioJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pure mapping of a relay HTTP response to the typed [RelayError]. 503 → [RelayError.DaemonOffline];
 * 401 → [RelayError.HttpStatus]; 402 decodes as [PaywallHttpError]; 403 (`grant_required` →
 * [RelayError.TargetGrantRequired], else HttpStatus). Any other status is classified by its `error`
 * string: `daemon_capability_required`, a pro/max `requiredTier` paywall, a `tunnel_cap` limit, or
 * a plain [RelayError.Message].
 */
object ResponseMapping {
    /**
     * Invalid JSON, or a top-level value that isn't an object, gives null here instead of
     * throwing.
     */
    private fun parseObj(body: String): JsonObject? =
        runCatching { termioJson.parseToJsonElement(body).jsonObject }.getOrNull()

    /** The raw string value of [key] in a JSON object body, or null (absent / JSON null / bad JSON). */
    internal fun field(body: String, key: String): String? =
        parseObj(body)?.get(key)?.jsonPrimitive?.contentOrNull

    /**
     * A non-integer or out-of-range value gives null. For example, "12" gives 12, while "1.5" and
     * "12abc" give null.
     */
    internal fun intField(body: String, key: String): Int? = field(body, key)?.toIntOrNull()

    /** 2xx passes; any other status maps to a typed [RelayError] (see the object doc). */
    fun assertOK(code: Int, body: String = "") {
        if (code in 200..299) return
        when (code) {
            503 -> {
                val o = parseObj(body)
                val reason = o?.get("reason")?.jsonPrimitive?.contentOrNull
                val account = o?.get("account")?.jsonPrimitive?.contentOrNull
                throw RelayError.DaemonOffline(reason, account)
            }
            401 -> throw RelayError.HttpStatus(401)
            402 -> throw PaywallHttpError.decode(body)
            403 -> {
                if (field(body, "error") == "grant_required") {
                    throw RelayError.TargetGrantRequired(termioJson.decodeFromString<TargetGrantRequirement>(body))
                }
                throw RelayError.HttpStatus(403)
            }
            else -> {
                val errStr = field(body, "error")
                // A missing or empty `error` string means there is nothing to classify, so only
                // the status survives.
                if (errStr.isNullOrEmpty()) throw RelayError.HttpStatus(code)
                if (errStr == "daemon_capability_required") {
                    throw RelayError.DaemonCapabilityRequired(
                        machineName = field(body, "machineName"),
                        currentVersion = field(body, "currentVersion"),
                        requiredVersion = field(body, "requiredVersion") ?: "1.1.227",
                    )
                }
                // This check runs before the `tunnel_cap` checks. A `tunnel_cap` with a pro/max
                // tier therefore becomes PaywallRequired and never reaches those branches.
                val requiredTier = field(body, "requiredTier")
                if (requiredTier == "pro" || requiredTier == "max") {
                    throw RelayError.PaywallRequired(
                        key = "${requiredTier}_required",
                        detailMessage = "Upgrade to Termio ${if (requiredTier == "max") "Max" else "Pro"} to use this feature.",
                    )
                }
                // tunnel_cap is a limit only when requiredTier is an explicit JSON null; otherwise
                // (absent or set) it decodes as a paywall.
                if (errStr == "tunnel_cap" && parseObj(body)?.get("requiredTier") !is JsonNull) {
                    throw PaywallHttpError.decode(body)
                }
                if (errStr == "tunnel_cap") {
                    // `limitKey` falls back to "tunnel_cap". A missing or non-integer `cap` passes
                    // null.
                    throw RelayError.LimitReached(field(body, "limitKey") ?: errStr, intField(body, "cap"), field(body, "message"))
                }
                throw RelayError.Message(errStr)
            }
        }
    }

    /**
     * Variant for the routing-config endpoints: any non-2xx carrying a non-empty `error` string is
     * surfaced as a plain message first; otherwise defer to [assertOK].
     */
    fun assertRoutingConfigOK(code: Int, body: String = "") {
        if (code in 200..299) return
        val errStr = field(body, "error")
        // The error string wins over the status. A 503 or 402 that carries one becomes a Message,
        // not DaemonOffline or a paywall.
        if (!errStr.isNullOrEmpty()) throw RelayError.Message(errStr)
        assertOK(code, body)
    }

    /**
     * Crew request check: a 402 decodes as [PaywallHttpError]. `{"ok":false,"error":...}` is a denial
     * even on 200 — a pro/max `requiredTier` becomes [RelayError.PaywallRequired], anything else a
     * plain [RelayError.Message]. Any other non-2xx fails with a generic message.
     */
    fun assertCrewOK(code: Int, body: String = "") {
        // This is checked before the body, so a 402 is a paywall even when it also carries
        // `ok:false`.
        if (code == 402) throw PaywallHttpError.decode(body)
        val o = parseObj(body)
        // Compares primitive content, so JSON `false` and the string "false" both count. Any other
        // value leaves `ok` null.
        val ok = o?.get("ok")?.jsonPrimitive?.contentOrNull.let {
            when (it) { "false" -> false; "true" -> true; else -> null }
        }
        val error = o?.get("error")?.jsonPrimitive?.contentOrNull
        // `ok:false` with no error text is not a denial. It passes on 2xx and otherwise falls to
        // the status check.
        if (ok == false && !error.isNullOrEmpty()) {
            // Route by the tier the relay sent.
            val required = o?.get("requiredTier")?.jsonPrimitive?.contentOrNull
            if (required == "pro" || required == "max") {
                throw RelayError.PaywallRequired(
                    key = "${required}_required",
                    detailMessage = "Upgrade to Termio ${if (required == "max") "Max" else "Pro"} to use this feature.",
                )
            }
            throw RelayError.Message(error)
        }
        // A 2xx without `ok:false` passes, including a body that isn't JSON.
        if (code !in 200..299) throw RelayError.Message("Crew request failed (HTTP $code)")
    }

    /** True for a `502` whose `error` is `agent_did_not_ack`. */
    fun is502AgentDidNotAck(code: Int, body: String): Boolean =
        code == 502 && field(body, "error") == "agent_did_not_ack"

    /** A confirmed daemon-offline passes through typed; anything else is an indeterminate delivery. */
    fun classifySendError(error: Throwable): RelayError =
        if (error is RelayError.DaemonOffline) error else RelayError.IndeterminateDelivery(error)
}
