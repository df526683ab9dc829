package com.selderel.termio.di

import com.selderel.termio.network.RelayClient

/**
 * Registers each refreshed FCM token with the relay client.
 */
class AppContainerWirePushRegistrar(private val client: RelayClient) {
  /**
   * Suspends until registration returns; any exception from the client reaches the caller.
   */
  suspend operator fun invoke(token: String) {
    client.registerFcmToken(token)
  }
}
