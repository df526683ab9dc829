package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer

import kotlinx.coroutines.CoroutineScope

/** Starts and loads the stores needed once the app is up. */
internal suspend fun runStartupLoads(container: AppContainer, scope: CoroutineScope) {
  // Each store's start(scope) runs before its load(). paneAwaitingStore and fileInboxStore are only
  // started, and inboxStore and notificationsStore are only loaded.
  container.sessionsStore.start(scope)
  container.sessionsStore.load()
  container.paneAwaitingStore.start(scope)
  container.fileInboxStore.start(scope)
  container.inboxStore.load()
  container.notificationsStore.load()
  // Debug aid: open the paywall right away when the container asks for it.
  if (container.debugShowPaywall) container.subscriptionStore.requestPaywall()
}
