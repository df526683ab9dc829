/*
 * Supplies the daemon list, either the injected mock list or a single connected sample entry.
 */
package com.selderel.termio.di

import com.selderel.termio.model.DaemonEntry

class DaemonStoreDefault(
    private val mockDaemons: List<DaemonEntry>?,
    private val container: AppContainer,
) {
    /**
     * A non-null mockDaemons wins even when empty; only null falls back to the entry with id 1,
     * named by demoMode.
     */
    suspend operator fun invoke(): List<DaemonEntry> = mockDaemons ?: listOf(
        DaemonEntry(
            id = 1,
            machineName = if (container.demoMode) "Demo Mac (local sample)" else "Mock Mac",
            connected = true,
        ),
    )
}
