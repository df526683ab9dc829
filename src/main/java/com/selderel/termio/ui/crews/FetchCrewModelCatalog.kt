package com.selderel.termio.ui.crews

import com.selderel.termio.model.AgentModelOption
import com.selderel.termio.store.CrewActions

/** Fetches the crew model catalog. */
suspend fun fetchCrewModelCatalog(store: CrewActions): Map<String, List<AgentModelOption>>? =
    store.fetchModelCatalog()
