package com.selderel.termio.store

import com.selderel.termio.model.PaneEntry

import kotlinx.coroutines.flow.Flow

/**
 * "Where panes come from."
 */
interface PaneSource {
    /** One-shot pane list for the connected daemon. */
    suspend fun fetchPanes(daemonId: Int?): List<PaneEntry>

    /** Which backend (Mac) this session is connected to. null if none. */
    suspend fun fetchConnectedMacName(): String?

    /** Stream of pane lists for the given daemon. */
    fun paneListStream(daemonId: Int?): Flow<List<PaneEntry>>
}
