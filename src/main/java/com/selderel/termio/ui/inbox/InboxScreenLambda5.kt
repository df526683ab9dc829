/*
 * Captures what the screen needs to be drawn again from a composer and flags. That is the inbox,
 * pane-awaiting and notifications stores, a selected tab index, a compact flag, a modifier, the
 * tab, open, delete, read, refresh and dismiss callbacks, and three change words.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.selderel.termio.store.InboxStore
import com.selderel.termio.store.NotificationsStore
import com.selderel.termio.store.PaneAwaitingStore

/**
 * Forwards the captured stores, callbacks, the composer and its change
 * flags to [InboxScreenContent5].
 */
internal class InboxScreenLambda5(
  private val inboxStore: InboxStore,
  private val paneAwaitingStore: PaneAwaitingStore,
  private val notificationsStore: NotificationsStore,
  private val selectedTab: Int,
  private val onTabSelect: (Any?) -> Any?,
  private val onOpen: (Any?) -> Any?,
  private val onDelete: (Any?) -> Any?,
  private val content: (Any?, Any?, Any?, Any?) -> Any?,
  private val onMarkRead: (Any?) -> Any?,
  private val onRefresh: () -> Any?,
  private val onDismiss: (Any?, Any?) -> Any?,
  private val compact: Boolean,
  private val modifier: Modifier,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int
) : Function2<Composer,Int,Any?> {
  /**
   * selectedTab and compact are values fixed at construction, so every invoke passes the same
   * index and flag. Only p1 and p2 change between calls.
   */
  override fun invoke(p1: Composer, p2: Int) = InboxScreenContent5(
    inboxStore = inboxStore,
    paneAwaitingStore = paneAwaitingStore,
    notificationsStore = notificationsStore,
    selectedTab = selectedTab,
    onTabSelect = onTabSelect,
    onOpen = onOpen,
    onDelete = onDelete,
    content = content,
    onMarkRead = onMarkRead,
    onRefresh = onRefresh,
    onDismiss = onDismiss,
    compact = compact,
    modifier = modifier,
    `$changed` = changed,
    `$changed1` = changed1,
    `$changed2` = changed2,
    p = p1,
    flags = p2
  )
}
