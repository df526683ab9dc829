/*
 * Holds the arguments for submitGoogle so the call fits where a no-argument () -> Unit handler is
 * expected. Each invocation passes the captured scope, state holders, context and app state to
 * submitGoogle unchanged.
 */
package com.selderel.termio.ui.auth

import android.content.Context
import com.selderel.termio.network.RelayError
import com.selderel.termio.store.AppState

/** Function reference to LoginScreen's `submitGoogle`. */
internal class LoginScreenGoogleSubmit(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isGoogleSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<AuthError?>,
    private val pairingRefusal: androidx.compose.runtime.MutableState<RelayError.PaywallRequired?>,
    private val context: Context,
    private val appState: AppState,
) : () -> Unit {
    override fun invoke() {
        submitGoogle(scope, isGoogleSubmitting, error, pairingRefusal, context, appState)
    }
}
