/*
 * Pushes account preferences to the relay client, suspending until putPrefs returns; nothing is
 * returned.
 */
package com.selderel.termio.di

import com.selderel.termio.model.AccountPrefsPush
import com.selderel.termio.network.RelayClient

class BindAgentRootSyncPutPrefs(private val client: RelayClient) {
    suspend operator fun invoke(prefs: AccountPrefsPush) {
        client.putPrefs(prefs)
    }
}
