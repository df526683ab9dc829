/*
 * Loads the plan table for a login by delegating to loadPlanTable.
 */
package com.selderel.termio.ui

import com.selderel.termio.model.PlanTable
import com.selderel.termio.store.SubscriptionStore

internal suspend fun SubscriptionStore.loadPlanTableFor(login: String): PlanTable = loadPlanTable(login)
