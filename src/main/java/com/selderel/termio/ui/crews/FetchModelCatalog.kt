/*
 * Passes the crew model catalog fetch to the store, returning its nullable result unchanged.
 */
package com.selderel.termio.ui.crews

import com.selderel.termio.model.AgentModelOption
import com.selderel.termio.store.SessionsStore

internal suspend fun fetchModelCatalog(store: SessionsStore): Map<String, List<AgentModelOption>>? =
    store.crew.fetchModelCatalog()
