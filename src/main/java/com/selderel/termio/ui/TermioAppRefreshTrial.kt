/*
 * Refreshes the trial entitlement for the logged-in user, but only while the app is in the
 * foreground.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.State
import com.selderel.termio.di.AppContainer
import com.selderel.termio.store.AuthState

/**
 * 仅在前台时，用已登录用户的 login 刷新试用权益。
 */
internal suspend fun refreshTrialEntitlement(
    container: AppContainer,
    authState: AuthState,
    isForeground: State<Boolean>,
) {
    if (!isForeground.value) return
    // authState must be LoggedIn; any other state makes this cast throw.
    val login = (authState as AuthState.LoggedIn).login
    container.trialEntitlementStore.refresh(login)
}
