/*
 * Acknowledges the ended-trial notice in the trial entitlement store only when the current trial
 * phase is expired.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.State
import com.selderel.termio.di.AppContainer
import com.selderel.termio.model.AccountEntitlement

suspend fun acknowledgeEndedTrialNotice(
    container: AppContainer,
    accountEntitlement: State<AccountEntitlement?>,
) {
    // A null entitlement or trial gives a null phase, which skips acknowledgement.
    val status = accountEntitlement.value?.trial?.phase
    if (status == "expired") {
        container.trialEntitlementStore.acknowledgeEndedNotice()
    }
}
