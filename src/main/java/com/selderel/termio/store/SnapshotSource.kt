package com.selderel.termio.store

import com.selderel.termio.model.SnapshotStreamEvent
import com.selderel.termio.network.SnapshotInitial
import kotlinx.coroutines.flow.Flow

/**
 * Where the live terminal comes from. Everything above speaks this verb set
 * and never learns which transport served the snapshot.
 */
interface SnapshotSource {
    /** The latest authoritative snapshot. */
    suspend fun initialSnapshot(): SnapshotInitial

    /**
     * Live snapshot-delta frames for one terminal pane.
     *
     * [sinceSeq] supplies the current anchor as a provider lambda; [onReconnecting] reports
     * whether the stream is currently reconnecting.
     */
    fun frames(
        sinceSeq: () -> Int?,
        onReconnecting: (Boolean) -> Unit,
    ): Flow<SnapshotStreamEvent>

    /** Out-of-band full-snapshot refresh. */
    suspend fun refresh(): String?
}
