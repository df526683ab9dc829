/*
 * Serves a read-only inbox from hard-coded data: five threads, one incoming message per thread, no
 * live updates, and write calls that fail with an error. Thread and message timestamps are offsets
 * from a single time captured at construction, so a thread's time and its message's createdAtMs
 * always match.
 */
package com.selderel.termio.demo

import com.selderel.termio.model.InboxDirection
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import com.selderel.termio.store.InboxSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class DemoInboxSource : InboxSource {
    /**
     * Captured once per instance; for example, the atlas thread and its message both sit at now -
     * 120_000, two minutes before construction.
     */
    private val now = System.currentTimeMillis().toDouble()

    /**
     * Threads run from newest (two minutes old) to oldest (three hours old); their pane ids point
     * to the matching workers' "%demo-N" ids, and only quinn is pinned.
     */
    override suspend fun fetchThreads() = listOf(
        InboxThread("atlas", "Atlas", "#2DD4BF", "Launch checklist is ready for review.", now - 120_000, 1, "%demo-1"),
        InboxThread("nova", "Nova", "#60A5FA", "The onboarding polish pass is underway.", now - 600_000, 0, "%demo-4"),
        InboxThread("quinn", "Quinn", "#A78BFA", "Navigation pass complete.", now - 3_600_000, 0, "%demo-7", pinned = true),
        InboxThread("orbit", "Orbit", "#F59E0B", "Responsive layout checks passed on phone and tablet.", now - 7_200_000, 0, "%demo-5"),
        InboxThread("sage", "Sage", "#F472B6", "Reviewer walkthrough is ready for the final pass.", now - 10_800_000, 0, "%demo-9"),
    )

    /**
     * The before and limit arguments are ignored, so paging returns the same single message again,
     * and an unknown slug gets an empty list.
     */
    override suspend fun fetchMessages(slug: String, before: Double?, limit: Int) = when (slug) {
        "atlas" -> listOf(InboxMessage(id = 1.0, body = "The launch checklist is ready. Release notes and reviewer steps are included.", createdAtMs = now - 120_000, direction = InboxDirection.IN))
        "nova" -> listOf(InboxMessage(id = 2.0, body = "I am reviewing the latest onboarding screens and copy now.", createdAtMs = now - 600_000, direction = InboxDirection.IN))
        "quinn" -> listOf(InboxMessage(id = 3.0, body = "Navigation checks are complete across the product surfaces.", createdAtMs = now - 3_600_000, direction = InboxDirection.IN))
        "orbit" -> listOf(InboxMessage(id = 4.0, body = "Phone and tablet layouts are validated with clear, readable content.", createdAtMs = now - 7_200_000, direction = InboxDirection.IN))
        "sage" -> listOf(InboxMessage(id = 5.0, body = "The reviewer walkthrough now covers every advertised surface.", createdAtMs = now - 10_800_000, direction = InboxDirection.IN))
        else -> emptyList()
    }

    /**
     * A no-op, so marking a thread read succeeds without changing any thread.
     */
    override suspend fun markRead(slug: String, upToId: Double?) = Unit

    /**
     * Sending fails with an IllegalStateException carrying the read-only message, and deleteThread
     * and archiveThreads fail the same way.
     */
    override suspend fun reply(slug: String, text: String, images: List<ByteArray>): InboxMessage = readOnly()

    override suspend fun deleteThread(slug: String): Unit = readOnly()

    override suspend fun archiveThreads(scope: String): Int = readOnly()

    /**
     * Completes immediately without emitting, so no new messages ever arrive.
     */
    override fun stream(): Flow<InboxMessage> = emptyFlow()

    /**
     * Returning Nothing lets one helper satisfy each declared return type.
     */
    private fun readOnly(): Nothing = error("Demo mode is read-only — your reply was not sent.")
}
