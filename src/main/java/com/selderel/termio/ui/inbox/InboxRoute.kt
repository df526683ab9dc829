package com.selderel.termio.ui.inbox

import com.selderel.termio.model.PlatformNotification
import java.io.File

/** Navigation destinations inside the inbox tab. */
internal sealed interface InboxRoute {
    data object List : InboxRoute
    data class Thread(val slug: String) : InboxRoute
    /**
     * Opens as HTML unless a mimeType is given. token is optional.
     */
    data class Html(val file: File, val filename: String, val token: String? = null, val mimeType: String = "text/html") : InboxRoute
    data class NotificationDetail(val notification: PlatformNotification) : InboxRoute
}
