/*
 * Exposes the container's snapshot-store eviction as a function value that takes the store key.
 */
package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer

internal class EvictSnapshotStoreRef(
    private val container: AppContainer,
) : (String) -> Unit {
    override fun invoke(key: String) {
        container.evictSnapshotStore(key)
    }
}
