package com.selderel.termio.store

/** Notifications feed navigation targets.
 *  [Pane] carries a pane id. */
sealed interface NotificationRoute {
    data object Subscription : NotificationRoute
    data object Terminal : NotificationRoute
    /**
     * The only route carrying data; the other targets are singletons.
     */
    data class Pane(val paneId: String) : NotificationRoute
    data object Detail : NotificationRoute
}
