package com.selderel.termio.store

/**
 * A local store holding account-specific data that is reset when the account changes.
 */
interface AccountScopedStore {
    /**
     * Called once per live registered store, after every data wiper has run.
     */
    fun resetForAccountChange()
}
