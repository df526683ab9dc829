/*
 * Enumerates the kinds of refusal a paywall can be shown for.
 */
package com.selderel.termio.ui.subscription

enum class PaywallRefusal {
    TRIAL_ENDED,
    PLAN_REQUIRED,
    PAIRED_MAC_LIMIT,
    DEVICE_LIMIT,
    DEVICE_LIMIT_NO_COUNT,
    REMOTE_AGENT_TEAM,
}
