/*
 * Captures the inbox, pane-awaiting, file inbox, notifications and daemon stores, along with a
 * modifier, title, callbacks and three change words. This lets the screen be drawn again from a
 * composer and flags alone.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.FileInboxStore
import com.selderel.termio.store.InboxStore
import com.selderel.termio.store.NotificationsStore
import com.selderel.termio.store.PaneAwaitingStore

/**
 * Forwards the captured stores, callbacks, the composer and its change
 * flags to [InboxScreenContent24].
 */
internal class InboxScreenLambda24(
  private val inboxStore: InboxStore,
  private val paneAwaitingStore: PaneAwaitingStore,
  private val fileInboxStore: FileInboxStore,
  private val notificationsStore: NotificationsStore,
  private val onOpen: (Any?) -> Any?,
  private val onBack: () -> Any?,
  private val daemonStore: DaemonStore,
  private val modifier: Modifier,
  private val content: (Any?, Any?) -> Any?,
  private val title: String,
  private val onClear: () -> Any?,
  private val onSelect: (Any?) -> Any?,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int
) : Function2<Composer,Int,Any?> {
  /**
   * The stores are passed as the same object references held since construction, so nothing is
   * copied. Only p1 and p2 vary per call, while the change words stay as captured.
   */
  override fun invoke(p1: Composer, p2: Int) = InboxScreenContent24(
    inboxStore = inboxStore,
    paneAwaitingStore = paneAwaitingStore,
    fileInboxStore = fileInboxStore,
    notificationsStore = notificationsStore,
    onOpen = onOpen,
    onBack = onBack,
    daemonStore = daemonStore,
    modifier = modifier,
    content = content,
    title = title,
    onClear = onClear,
    onSelect = onSelect,
    `$changed` = changed,
    `$changed1` = changed1,
    `$changed2` = changed2,
    p = p1,
    flags = p2
  )
}
