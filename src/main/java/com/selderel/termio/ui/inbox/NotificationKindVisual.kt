/*
 * Turns a server notification kind string into one of ten visual categories, each carrying an icon
 * and a theme colour. Callers resolve the string first, then read icon anywhere and call tint only
 * from a composable, since it is marked @Composable. Several server kinds can share a category,
 * and any kind not listed falls to GENERIC.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.selderel.termio.ui.designsystem.TermioTokens

/**
 * Maps the server notification `kind` → glyph + tint, with a GENERIC fallback.
 */
enum class NotificationKindVisual {
    FEEDBACK, UPDATE, ASC_REVIEW, SUBSCRIPTION_UP, SUBSCRIPTION_DOWN, ALERT, TASK_DONE, WELCOME, SECURITY, GENERIC;

    /**
     * Both subscription categories share one icon and differ only by tint: SUBSCRIPTION_UP uses
     * the accent colour, SUBSCRIPTION_DOWN the warning colour.
     */
    val icon: ImageVector
        get() = when (this) {
            FEEDBACK -> Icons.Filled.BugReport
            UPDATE -> Icons.Filled.Campaign
            ASC_REVIEW -> Icons.Filled.Verified
            SUBSCRIPTION_UP, SUBSCRIPTION_DOWN -> Icons.Filled.WorkspacePremium
            ALERT -> Icons.Filled.Warning
            TASK_DONE -> Icons.Filled.CheckCircle
            WELCOME -> Icons.Filled.AutoAwesome
            SECURITY -> Icons.Filled.Lock
            GENERIC -> Icons.Filled.Notifications
        }

    /**
     * Like icon, this when has no else branch, so adding an enum entry fails to compile until both
     * mappings cover it.
     */
    @Composable
    fun tint(): Color = when (this) {
        FEEDBACK -> TermioTokens.statusWarn()
        UPDATE, ASC_REVIEW, SUBSCRIPTION_UP -> TermioTokens.accent()
        SUBSCRIPTION_DOWN -> TermioTokens.statusWarn()
        ALERT -> TermioTokens.statusErr()
        TASK_DONE -> TermioTokens.statusOk()
        WELCOME -> TermioTokens.accent()
        SECURITY -> TermioTokens.statusErr()
        GENERIC -> TermioTokens.fgMuted()
    }

    /**
     * Matching is exact and case-sensitive, so "Task_Done" yields GENERIC. Both report and
     * watchdog map to ALERT.
     */
    companion object {
        /** Resolves a server `kind` string, falling back to GENERIC for unknown kinds. */
        fun resolve(kind: String): NotificationKindVisual = when (kind) {
            "feedback" -> FEEDBACK
            "broadcast" -> UPDATE
            "asc_review" -> ASC_REVIEW
            "sub_activated" -> SUBSCRIPTION_UP
            "sub_expired", "sub_autorenew_off" -> SUBSCRIPTION_DOWN
            "report", "watchdog" -> ALERT
            "task_done" -> TASK_DONE
            "welcome" -> WELCOME
            "security" -> SECURITY
            else -> GENERIC
        }
    }
}
