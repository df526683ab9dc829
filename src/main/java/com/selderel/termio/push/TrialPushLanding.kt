package com.selderel.termio.push

import com.selderel.termio.model.AccountEntitlement

/** Plans are shown when no notice is pending, the trial hasn't expired, and this device is within plan (or unknown). */
object TrialPushLanding {
    fun showsPlans(
        entitlement: AccountEntitlement?,
        noticePending: Boolean,
    ): Boolean {
        // A pending notice takes precedence over every trial and plan state.
        if (noticePending) return false
        if (entitlement?.trial?.phase == "expired") return false
        // A null entitlement or an unknown withinPlan shows plans.
        return entitlement?.thisDevice?.withinPlan ?: true
    }
}
