/*
 * Captures a full inbox screen call so it can be repeated with just a composer and flags. That
 * call is its list, header text, badge flag, three change words and the back, selection, refresh,
 * delete, read, file, link, clear, dismiss and settings callbacks.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.runtime.Composer

/**
 * Forwards the captured arguments, the composer and its change flags to
 * [InboxScreenContent2].
 */
internal class InboxScreenLambda2(
  private val items: List<*>,
  private val enabled: Boolean,
  private val title: String,
  private val showBadge: Boolean,
  private val subtitle: String,
  private val onBack: () -> Any?,
  private val onSelect: (Any?) -> Any?,
  private val onRefresh: () -> Any?,
  private val onDelete: (Any?) -> Any?,
  private val onMarkRead: (Any?) -> Any?,
  private val onMarkAll: () -> Any?,
  private val onOpenFile: (Any?) -> Any?,
  private val onOpenLink: (Any?) -> Any?,
  private val onClear: () -> Any?,
  private val onDismiss: () -> Any?,
  private val onSettings: () -> Any?,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int
) : Function2<Composer,Int,Any?> {
  /**
   * The callbacks keep their loose Any? signatures here. The captured values go through untouched,
   * and only p1 and p2 differ between invocations.
   */
  override fun invoke(p1: Composer, p2: Int) = InboxScreenContent2(
    items = items,
    enabled = enabled,
    title = title,
    showBadge = showBadge,
    subtitle = subtitle,
    onBack = onBack,
    onSelect = onSelect,
    onRefresh = onRefresh,
    onDelete = onDelete,
    onMarkRead = onMarkRead,
    onMarkAll = onMarkAll,
    onOpenFile = onOpenFile,
    onOpenLink = onOpenLink,
    onClear = onClear,
    onDismiss = onDismiss,
    onSettings = onSettings,
    `$changed` = changed,
    `$changed1` = changed1,
    `$changed2` = changed2,
    p = p1,
    flags = p2
  )
}
