/*
 * Captures the same selectable inbox list arguments as InboxScreenLambda40, with three change
 * words, so the call can be replayed with only a composer and flags.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.runtime.Composer

/**
 * Forwards the captured arguments, the composer and its change flags to
 * [InboxScreenContent42].
 */
internal class InboxScreenLambda42(
  private val items: List<*>,
  private val selectedIds: Set<*>,
  private val isSelecting: Boolean,
  private val allSelected: Boolean,
  private val hasUnread: Boolean,
  private val title: String,
  private val onBack: () -> Any?,
  private val onToggle: (Any?) -> Any?,
  private val onOpen: (Any?) -> Any?,
  private val onDelete: () -> Any?,
  private val onClear: () -> Any?,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int
) : Function2<Composer,Int,Any?> {
  /**
   * Forwards to InboxScreenContent42 instead of InboxScreenContent40. selectedIds is handed over
   * as the same Set reference, and isSelecting and allSelected keep their construction-time
   * values.
   */
  override fun invoke(p1: Composer, p2: Int) = InboxScreenContent42(
    items = items,
    selectedIds = selectedIds,
    isSelecting = isSelecting,
    allSelected = allSelected,
    hasUnread = hasUnread,
    title = title,
    onBack = onBack,
    onToggle = onToggle,
    onOpen = onOpen,
    onDelete = onDelete,
    onClear = onClear,
    `$changed` = changed,
    `$changed1` = changed1,
    `$changed2` = changed2,
    p = p1,
    flags = p2
  )
}
