/*
 * Binds one notification and its file payload into a (Composer, Int) function that draws the file
 * row when invoked.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.runtime.Composer
import com.selderel.termio.model.FileNotificationPayload
import com.selderel.termio.model.PlatformNotification

/**
 * Row content for a file notification, drawn by
 * [NotificationFileRowContent].
 */
internal class FileNotificationRowLambda(
  private val notification: PlatformNotification,
  private val payload: FileNotificationPayload
) : Function2<Composer, Int, Unit> {
  /**
   * The caller's changed argument is dropped, and the row always receives 0.
   */
  override fun invoke(composer: Composer, changed: Int) =
      NotificationFileRowContent(notification = notification, payload = payload, composer = composer, changed = 0)
}
