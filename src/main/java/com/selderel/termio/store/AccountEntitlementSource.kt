package com.selderel.termio.store

import com.selderel.termio.model.AccountEntitlement

/**
 * Loads the account entitlement and marks entitlement notices as seen.
 * [markNoticeSeen] returns null unless an implementation overrides it.
 */
interface AccountEntitlementSource {
    /**
     * Called to fetch the entitlement; this interface sets no caching rule.
     */
    suspend fun load(): AccountEntitlement?
    /**
     * A null result means the notice was not marked and no updated entitlement exists.
     */
    suspend fun markNoticeSeen(notice: String): AccountEntitlement? = null
}
