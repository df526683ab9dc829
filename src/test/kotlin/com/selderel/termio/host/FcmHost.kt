/*
 * Plays Firebase Cloud Messaging's role. Each call builds and creates a new instance of the app's
 * messaging service through Robolectric and calls onNewToken or onMessageReceived on it directly.
 * message then takes the last notification the shadow NotificationManager holds and returns the
 * intent saved in its content PendingIntent, which a caller launches to act as a tap.
 */
package com.selderel.termio.host

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.selderel.termio.push.TermioFirebaseMessagingService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Firebase Cloud Messaging's part, which isn't here: it starts the app's messaging service and hands
 * it a new token or a message, whose notification's intent is what a tap on it starts.
 */
object FcmHost {
    /**
     * A new, created service for every call, so nothing carries over between a token and a
     * message.
     */
    private fun service() = Robolectric.buildService(TermioFirebaseMessagingService::class.java).create().get()

    fun newToken(token: String) = service().onNewToken(token)

    /** Delivers a data message; returns the intent of the notification the service posted. */
    fun message(data: Map<String, String>): Intent {
        // Only the data map carries the message's content; the builder's argument is its
        // destination.
        service().onMessageReceived(RemoteMessage.Builder("termio@fcm.googleapis.com").setData(data).build())
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        // The most recent notification is taken; if none was ever posted, checkNotNull throws
        // IllegalStateException with this message.
        val notification = checkNotNull(shadowOf(manager).allNotifications.lastOrNull()) { "no notification was posted" }
        return shadowOf(notification.contentIntent).savedIntent
    }
}
