/*
 * Captures one set of inbox screen arguments, including three change words, so that the call can
 * be repeated later by supplying only a composer and flags.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.runtime.Composer

/**
 * Forwards the captured arguments, the composer and its change flags to
 * [InboxScreenContent15].
 */
internal class InboxScreenLambda15(
  private val items: List<*>,
  private val enabled: Boolean,
  private val title: String,
  private val showBadge: Boolean,
  private val subtitle: String,
  private val onSelect: (Any?) -> Any?,
  private val onRefresh: () -> Any?,
  private val onOpen: (Any?, Any?) -> Any?,
  private val onDismiss: () -> Any?,
  private val content: (Any?, Any?, Any?, Any?) -> Any?,
  private val onAction: (Any?) -> Any?,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int
) : Function2<Composer,Int,Any?> {
  /**
   * Only p1 and p2 come from the caller. Every other argument, including the three captured change
   * words, is the value fixed at construction and is passed the same way on each invoke.
   */
  override fun invoke(p1: Composer, p2: Int) = InboxScreenContent15(
    items = items,
    enabled = enabled,
    title = title,
    showBadge = showBadge,
    subtitle = subtitle,
    onSelect = onSelect,
    onRefresh = onRefresh,
    onOpen = onOpen,
    onDismiss = onDismiss,
    content = content,
    onAction = onAction,
    `$changed` = changed,
    `$changed1` = changed1,
    `$changed2` = changed2,
    p = p1,
    flags = p2
  )
}
