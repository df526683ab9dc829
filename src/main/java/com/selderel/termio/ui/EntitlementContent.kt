/*
 * Wraps entitlement rendering as a composable lambda that reads the current entitlement from
 * observable state and passes it to the renderer with the action callbacks.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.ui.subscription.EntitlementActionCallbacks
import com.selderel.termio.ui.subscription.EntitlementRenderer

internal class EntitlementContent(
    private val entitlementCallbacks: EntitlementActionCallbacks,
    private val accountEntitlement: State<AccountEntitlement?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Throws if the state still holds null, so this should only be composed once an
        // entitlement is present.
        val entitlement = accountEntitlement.value!!
        EntitlementRenderer(entitlement, entitlementCallbacks)
    }
}
