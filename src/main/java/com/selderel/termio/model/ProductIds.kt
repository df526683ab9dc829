package com.selderel.termio.model

/**
 * Store product identifiers for the subscription tiers.
 */
object ProductIds {
    /**
     * These strings must match the store's product identifiers exactly.
     */
    const val PRO_MONTHLY = "com.selderel.termio.pro.monthly"
    const val MAX_MONTHLY = "com.selderel.termio.max.monthly"
    const val PRO_ANNUAL = "com.selderel.termio.pro.annual"
    const val MAX_ANNUAL = "com.selderel.termio.max.annual"

    /**
     * Monthly product ids only; the annual ids are not included.
     */
    val ALL: List<String> = listOf(PRO_MONTHLY, MAX_MONTHLY)
}
