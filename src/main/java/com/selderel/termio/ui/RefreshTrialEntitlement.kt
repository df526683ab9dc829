/*
 * Refreshes the trial entitlement by passing the logged-in user's login to the entitlement store.
 */
package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer
import com.selderel.termio.store.AuthState

suspend fun refreshTrialEntitlement(
    container: AppContainer,
    loggedIn: AuthState.LoggedIn,
) {
    container.trialEntitlementStore.refresh(loggedIn.login)
}
