/*
 * Fetches account preferences from the relay client, returning its nullable result unchanged.
 */
package com.selderel.termio.di

import com.selderel.termio.model.AccountPrefsRemote
import com.selderel.termio.network.RelayClient

class BindAgentRootSyncGetPrefs(private val client: RelayClient) {
    suspend operator fun invoke(): AccountPrefsRemote? = client.getPrefs()
}
