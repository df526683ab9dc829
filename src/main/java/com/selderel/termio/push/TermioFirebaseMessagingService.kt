/*
 * Firebase messaging service that turns each incoming push into a high-priority notification. The
 * title and body come from the notification payload, or else from the data map. Tapping the
 * notification opens MainActivity with type, paneId and agentSlug as extras. Rotated tokens go to
 * PushManager, just as PushSetup sends the fetched token. ensureChannel is shared with PushSetup
 * and runs before every post.
 */
package com.selderel.termio.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selderel.termio.MainActivity
import com.selderel.termio.R

/**
 * Receives FCM messages, forwards rotated tokens to [PushManager], and posts
 * a notification that opens the app with the push data as extras.
 */
class TermioFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.i(TAG, "FCM token rotated")
        PushManager.require().onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Notification payload first, then the data key, then a default. A data-only message with
        // title "Build done" uses that title.
        val title = message.notification?.title ?: data["title"] ?: "Termio"
        val body = message.notification?.body ?: data["body"] ?: ""
        ensureChannel(this)
        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already on top it gets the intent through onNewIntent, and any
            // activities above it are cleared.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("push_type", data["type"])
            putExtra("push_paneId", data["paneId"])
            putExtra("push_agentSlug", data["agentSlug"])
        }
        // The same paneId gives the same request code. FLAG_UPDATE_CURRENT then replaces the
        // stored extras, while different panes keep separate PendingIntents.
        val requestCode = (data["paneId"] ?: data["agentSlug"] ?: "termio").hashCode()
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 onward.
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()
        // notify() is a silent no-op when notifications are disabled; log the state
        // rather than lose it quietly.
        val mgr = NotificationManagerCompat.from(this)
        if (!mgr.areNotificationsEnabled()) {
            Log.w(TAG, "notifications disabled — skipping post")
            return
        }
        // One notification per pane: a new message for a pane replaces its earlier notification.
        // Messages without a paneId share NOTIF_ID and replace each other.
        mgr.notify(data["paneId"]?.hashCode() ?: NOTIF_ID, notification)
    }

    companion object {
        private const val TAG = "TermioFCM"
        const val CHANNEL_ID = "termio_push"
        private const val NOTIF_ID = 4011

        /**
         * Re-creating a channel with an existing id changes only its name and description. The
         * user's importance setting is kept.
         */
        fun ensureChannel(context: Context) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Termio",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.push_channel_description)
            }
            val nm = context.getSystemService(NotificationManager::class.java)
            // When the service is unavailable the channel is quietly not created.
            nm?.createNotificationChannel(ch)
        }
    }
}
