/*
 * Binds appearance and agent-root sync to the given scope for a logged-in user.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.State

import com.selderel.termio.di.AppContainer
import com.selderel.termio.store.AuthState

import kotlinx.coroutines.CoroutineScope

internal fun bindLoggedInSync(
    scope: CoroutineScope,
    container: AppContainer,
    authStateDelegate: State<AuthState>,
) {
    // Auth state is read once, so a later login needs another call.
    if (authStateDelegate.value is AuthState.LoggedIn) {
        container.bindAppearanceSync(scope)
        container.bindAgentRootSync(scope)
    }
}
