/*
 * Plan table loading is in progress, loaded with its decoded table, or failed.
 */
package com.selderel.termio.ui.subscription

import com.selderel.termio.model.PlanTable

internal sealed interface PlansLoadState {
    data object Loading : PlansLoadState
    data class Loaded(val table: PlanTable) : PlansLoadState
    data object Failed : PlansLoadState
}
