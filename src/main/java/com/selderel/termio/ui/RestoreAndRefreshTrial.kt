package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer
import com.selderel.termio.store.AuthState

internal suspend fun AppContainer.restoreAndRefreshTrial(auth: AuthState) {
    // A failed restore must not prevent the trial refresh.
    runCatching { subscriptionStore.restorePurchases() }
    // Throws ClassCastException unless auth is LoggedIn, after the restore attempt has already
    // run.
    trialEntitlementStore.refresh((auth as AuthState.LoggedIn).login)
}
