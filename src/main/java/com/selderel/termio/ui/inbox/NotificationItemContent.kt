/*
 * Draws one notification of a lazy list by index. The row sits in a swipe row whose action deletes
 * it. A tap reports the open, marks an unread item read, then routes to a pane, the terminal or
 * the detail view. A divider follows each row.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.store.NotificationRoute
import com.selderel.termio.store.route
import com.selderel.termio.ui.designsystem.TermioListDivider

internal class NotificationItemContent(
    private val items: List<PlatformNotification>,
    private val onDelete: (PlatformNotification) -> Unit,
    private val onRowOpened: (String) -> Unit,
    private val onMarkRead: (String) -> Unit,
    private val onOpenPane: (String) -> Unit,
    private val switchToTerminal: () -> Unit,
    private val onOpenDetail: (PlatformNotification) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val notification = items[index]
        NotificationSwipeRow(
            notification,
            remember(onDelete, notification) {
                { onDelete(notification) }
            },
        ) {
            // The tap lambda is remembered against all six callbacks and the notification, so it
            // is rebuilt only when one of them changes.
            PlatformNotificationRow(notification, remember(
                onRowOpened, notification, onMarkRead, onOpenPane, switchToTerminal, onOpenDetail,
            ) {{
                onRowOpened(notification.id)
                // The open callback runs first for every tap; only unread notifications reach
                // onMarkRead.
                if (!notification.read) onMarkRead(notification.id)
                // Subscription and Detail routes both pass the whole notification to onOpenDetail.
                when (val route = notification.route()) {
                    is NotificationRoute.Pane -> onOpenPane(route.paneId)
                    is NotificationRoute.Terminal -> switchToTerminal()
                    is NotificationRoute.Subscription,
                    is NotificationRoute.Detail,
                    -> onOpenDetail(notification)
                }
            }})
        }
        TermioListDivider()
    }
}
