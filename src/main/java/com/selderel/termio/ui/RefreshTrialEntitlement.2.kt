/*
 * Refreshes the trial entitlement for the logged-in login; any state other than LoggedIn fails the
 * cast.
 */
package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer
import com.selderel.termio.store.AuthState

private suspend fun refreshTrialEntitlement(container: AppContainer, state: AuthState) =
    container.trialEntitlementStore.refresh((state as AuthState.LoggedIn).login)
