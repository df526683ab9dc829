package com.selderel.termio.ui.inbox

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.ui.designsystem.TermioTokens
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Only file entries that carry a payload are listed, newest first.
 */
internal fun List<PlatformNotification>.fileNotifications(): List<PlatformNotification> {
    return this
        .filter { it.kind == "file" && it.payload != null }
        .sortedByDescending { it.createdAtMs }
}

/**
 * Every non-file kind is kept, newest first.
 */
internal fun List<PlatformNotification>.platformNotifications(): List<PlatformNotification> {
    return this
        .filter { it.kind != "file" }
        .sortedByDescending { it.createdAtMs }
}

/**
 * Counts unread file entries even when they have no payload, so this can exceed what
 * fileNotifications shows.
 */
internal fun filesUnreadCount(notifications: List<PlatformNotification>): Int =
    notifications.count { it.kind == "file" && !it.read }

internal fun platformUnreadCount(notifications: List<PlatformNotification>): Int =
    notifications.count { it.kind != "file" && !it.read }

/** Badge count for the inbox tab: the owner-action count, never negative. */
internal fun inboxTabBadgeCount(awaitingOwnerActions: Int): Int =
    awaitingOwnerActions.coerceAtLeast(0)

/** Labels for the three segments: Messages · Files · Notifications, with unread counts capped at 99. */
internal fun inboxSegmentLabels(
    messageUnread: Int,
    notifications: List<PlatformNotification>,
    messagesLabel: String,
    messagesUnreadFormat: String,
    filesLabel: String,
    filesUnreadLabel: String,
    notificationsLabel: String,
    notificationsUnreadFormat: String,
): List<String> {
    // The files segment only switches label on unread and never shows a number.
    val filesUnread = filesUnreadCount(notifications) > 0
    val notifUnread = platformUnreadCount(notifications)
    return listOf(
        when {
            // Counts above 99 are shown as 99, so 150 unread formats as 99.
            messageUnread > 0 -> String.format(messagesUnreadFormat, minOf(messageUnread, 99))
            else -> messagesLabel
        },
        if (filesUnread) filesUnreadLabel else filesLabel,
        when {
            notifUnread > 0 -> String.format(notificationsUnreadFormat, minOf(notifUnread, 99))
            else -> notificationsLabel
        },
    )
}

internal fun fileGlyph(mimeType: String, filename: String): String =
    when {
        mimeType.startsWith("image/") -> "🖼"
        mimeType == "application/pdf" -> "📄"
        filename.lowercase().endsWith(".html") || filename.lowercase().endsWith(".htm") -> "🌐"
        else -> "📎"
    }

internal fun openFileWithIntent(context: Context, file: File, mimeType: String) {
    val authority = "${context.packageName}.fileprovider"
    // getUriForFile throws if the file lies outside the paths configured for this authority, and
    // that is not caught here.
    val uri = FileProvider.getUriForFile(context, authority, file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        // The read grant lets the chosen app open the content URI. NEW_TASK is needed when context
        // is not an Activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // If no app can handle the intent, the failure is swallowed and the user gets no feedback.
    runCatching {
        context.startActivity(Intent.createChooser(intent, "Open with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

internal fun humanFileSize(bytes: Int): String = when {
    bytes < 1024 -> "$bytes B"
    // 1536 bytes gives "2 KB" because %.0f rounds. The decimal separator follows the default
    // locale.
    bytes < 1024 * 1024 -> "%.0f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}

/** Absolute local date + time for inbox message tiles. */
internal fun absoluteLocalTime(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? {
    if (iso.isNullOrBlank()) return null
    val instant = runCatching { Instant.parse(iso) }.getOrNull() ?: return null
    // Locale.US keeps month names and AM/PM in English whatever the device locale.
    val fmt = DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a", java.util.Locale.US)
        .withZone(zone)
    return fmt.format(instant)
}

internal fun relativeTime(ms: Long, nowMs: Long = System.currentTimeMillis()): String {
    // 90 s ago gives "1m". Future timestamps give a negative d and show "now".
    val d = (nowMs - ms) / 1000.0
    return when {
        d < 60 -> "now"
        d < 3600 -> "${(d / 60).toInt()}m"
        d < 86400 -> "${(d / 3600).toInt()}h"
        else -> "${(d / 86400).toInt()}d"
    }
}

internal fun agentColor(hex: String?, fallback: Color): Color {
    if (hex == null) return fallback
    val h = hex.trim().removePrefix("#")
    // Only the RRGGBB form is accepted, so "#FF8800" gives red 1.0, green about 0.53, blue 0.
    // Short and alpha forms fall back.
    if (h.length != 6) return fallback
    val v = h.toLongOrNull(16) ?: return fallback
    return Color(
        red = ((v shr 16) and 0xFF) / 255f,
        green = ((v shr 8) and 0xFF) / 255f,
        blue = (v and 0xFF) / 255f,
    )
}

/** Text to copy for a message body, or null when the body is empty. */
internal fun inboxMessageCopyText(body: String): String? {
    if (body.isEmpty()) return null
    return body
}

@Composable
internal fun AgentAvatar(display: String, hex: String?, size: Dp) {
    val tint = agentColor(hex, TermioTokens.accent)
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // An empty display name gives an empty letter. The font is 40% of the avatar, so 40 dp
        // gives 16 sp.
        Text(
            text = display.take(1).uppercase(),
            color = tint,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
