/*
 * Serves a demo file feed: every fixture file is emitted once, then the stream stays open, and
 * only the fixture token tok-local downloads a fixed HTML body.
 */
package com.selderel.termio.ui.inbox

import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.store.FileSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Demo [FileSource] — serves the fixture files; "downloads" return a tiny fake body. */
class MockFileSource : FileSource {
    override fun stream(): Flow<FileIncomingEvent> = flow {
        MockInboxFixtures.files.forEach { emit(it) }
        awaitCancellation()
    }

    override suspend fun download(token: String): ByteArray {
        // Any other token, including tok-expired, throws IllegalStateException.
        if (token != "tok-local") error("expired")
        return "<html><body><h1>Phase 9 report</h1></body></html>".toByteArray()
    }
}
