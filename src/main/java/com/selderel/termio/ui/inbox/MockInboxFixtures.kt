/*
 * Holds the in-memory demo data that the mock inbox, file and notification sources return. Every
 * timestamp is an offset from one clock reading taken when the object is first initialised, so
 * relative ages stay fixed for the life of the process. Threads, messages, files and notifications
 * are plain lists. Only the termio-mgr thread has messages, and the file tokens line up with what
 * the mock download accepts.
 */
package com.selderel.termio.ui.inbox

import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.FileNotificationPayload
import com.selderel.termio.model.InboxDirection
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxMessageKind
import com.selderel.termio.model.InboxPayload
import com.selderel.termio.model.InboxThread
import com.selderel.termio.model.PlatformNotification

/**
 * Realistic fixtures for the Messages/Files/NoticeCenter surfaces.
 */
object MockInboxFixtures {
    /**
     * Read once. Ages such as 5 * 60 * minute (18,000,000 ms, five hours) are subtracted from it,
     * and thread timestamps are converted to Double.
     */
    private val NOW = System.currentTimeMillis()
    private val minute = 60_000L

    val threads: List<InboxThread> = listOf(
        InboxThread("termio-mgr", "Termio Manager", "#2DD4BF",
            "Phase 9 shipped — inbox + files + notifications green.", (NOW - 2 * minute).toDouble(), 2, "%1"),
        InboxThread("quality-digest", "Quality Digest", "#60A5FA",
            "Daily Quality Digest — 3 regressions flagged in the smoke suite.", (NOW - (5 * 60) * minute).toDouble(), 0, "%3"),
        InboxThread("termio-79d541", "termio-79d541 manager", "#A78BFA",
            "stop-monitor — crew idle; awaiting next dispatch.", (NOW - (13 * 60) * minute).toDouble(), 1, "%4"),
        InboxThread("recommend-bot", "Recommend Bot", "#F472B6",
            "Ramp 2877 diagnosis attached; SQL package ready for review.", (NOW - (20 * 60) * minute).toDouble(), 0, "%5"),
        InboxThread("moras-mgr", "Moras Composer", "#F59E0B",
            "PR #284 reviewed; one nit on the paywall path.", (NOW - 60 * minute).toDouble(), 0, "%201", pinned = true),
    )

    /**
     * Ordered oldest first: ids 1.0, 2.0 and 3.0 sit at five minutes, 3 * minute + 20_000 =
     * 200,000 ms, and two minutes before NOW.
     */
    private val messages: List<InboxMessage> = listOf(
        InboxMessage(1.0, "Phase 9 complete", "", InboxMessageKind.REPORT,
            InboxPayload(
                "Inbox + Files + Notifications + authed image loader all landed.",
                listOf(
                    InboxPayload.PayloadSection("Tests", "All unit tests green; instrumented loader test passed."),
                    InboxPayload.PayloadSection("Screens", "Messages | Files segment, thread reply, UserCenter."),
                ),
                "SHA pending commit.",
            ),
            (NOW - 5 * minute).toDouble(), InboxDirection.IN),
        InboxMessage(2.0, body = "Looks great — can you attach the projects screenshot?",
            createdAtMs = (NOW - (3 * minute + 20_000)).toDouble(), direction = InboxDirection.OUT),
        InboxMessage(3.0, body = "Here's the rendered Projects tab:",
            createdAtMs = (NOW - 2 * minute).toDouble(), direction = InboxDirection.IN,
            imagePaths = listOf("/tmp/screenshots/android-projects.png")),
    )

    /**
     * Any slug other than termio-mgr has no entry, so lookups for the other four threads get null.
     */
    val messagesByThread: Map<String, List<InboxMessage>> = mapOf("termio-mgr" to messages)

    /**
     * tok-local is the only token the mock download accepts; tok-expired makes it fail.
     */
    val files: List<FileIncomingEvent> = listOf(
        FileIncomingEvent("tok-local", "phase9-report.html", "text/html", 48_120, NOW - minute, agentDisplay = "Termio Manager"),
        FileIncomingEvent("tok-expired", "old-build.log", "text/plain", 2_400_000, NOW - 20 * minute, agentDisplay = "Moras Composer"),
    )

    /**
     * The kinds resolve through NotificationKindVisual.resolve: task_done and welcome get their
     * own visuals, while file falls back to GENERIC. The 48_120 bytes in n2 are 48,120 / 1024 ≈ 47
     * KB, matching its text.
     */
    val notifications: List<PlatformNotification> = listOf(
        PlatformNotification("n1", "Crew finished its task", "termio-android Phase 9 is ready for review.",
            kind = "task_done", createdAtMs = NOW - minute - 30_000, read = false, paneId = "%101", paneLabel = "work:1.0"),
        PlatformNotification("n2", "New file from Termio Manager", "phase9-report.html (47 KB) is available.",
            kind = "file", createdAtMs = NOW - 5 * minute, read = false,
            payload = FileNotificationPayload("tok-local", "phase9-report.html", 48_120, "text/html")),
        PlatformNotification("n3", "Welcome to Termio", "Your account is ready.",
            kind = "welcome", createdAtMs = NOW - 24 * 60 * minute, read = true),
    )
}
