/*
 * Reads appearance settings from the relay client, returning its nullable result to the caller
 * unchanged.
 */
package com.selderel.termio.di

import com.selderel.termio.model.AppearanceSettings
import com.selderel.termio.network.RelayClient

class BindAppearanceSyncGet(private val client: RelayClient) {
    suspend operator fun invoke(): AppearanceSettings? = client.getAppearance()
}
