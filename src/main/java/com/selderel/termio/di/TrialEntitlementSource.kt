/*
 * Implements AccountEntitlementSource over the relay client: loading and marking a notice seen
 * both return the entitlement the relay sends back, possibly null.
 */
package com.selderel.termio.di

import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.network.RelayClient
import com.selderel.termio.store.AccountEntitlementSource

class TrialEntitlementSource(private val client: RelayClient) : AccountEntitlementSource {
    override suspend fun load(): AccountEntitlement? = client.accountEntitlement()
    override suspend fun markNoticeSeen(notice: String): AccountEntitlement? =
        client.markEntitlementNoticeSeen(notice)
}
