/*
 * Holds data-wiper callbacks and weakly referenced account-scoped stores; reset runs every wiper,
 * then resets each store still reachable, so collected stores drop out without unregistering.
 */
package com.selderel.termio.store

import java.util.Collections
import java.util.WeakHashMap

class AccountResetCoordinator {
    private val registry = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<AccountScopedStore, Boolean>())
    )
    private val dataWipers = Collections.synchronizedList(mutableListOf<() -> Unit>())

    fun register(store: AccountScopedStore) {
        registry.add(store)
    }

    fun registerDataWiper(wipe: () -> Unit) {
        dataWipers.add(wipe)
    }

    val registeredStores: List<AccountScopedStore>
        get() = synchronized(registry) {
            registry.toList()
        }

    /**
     * Runs every registered data wiper first, then resets every registered store.
     */
    fun reset() {
        // Copied under the list's lock, so wipers run unlocked and can register more without
        // disturbing iteration.
        synchronized(dataWipers) { dataWipers.toList() }.forEach { it() }
        registeredStores.forEach { it.resetForAccountChange() }
    }
}
