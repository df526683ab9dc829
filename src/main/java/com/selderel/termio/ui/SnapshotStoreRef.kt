/*
 * Turns the container's snapshot-store lookup into a two-argument function value that passes the
 * key and provider lambda straight through.
 */
package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer
import com.selderel.termio.store.SnapshotStore

internal class SnapshotStoreRef(
    private val container: AppContainer,
) : (String, () -> Int?) -> SnapshotStore {
    override fun invoke(key: String, provider: () -> Int?): SnapshotStore = container.snapshotStoreFor(key, provider)
}
