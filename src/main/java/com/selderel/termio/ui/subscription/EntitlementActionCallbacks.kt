package com.selderel.termio.ui.subscription

import com.selderel.termio.model.AccountPhoneDevice

/** Callbacks for entitlement actions; each defaults to a no-op. */
data class EntitlementActionCallbacks(
    val onUpgrade: () -> Unit = {},
    val onManageSubscription: () -> Unit = {},
    val onRestorePurchase: () -> Unit = {},
    val onUseThisPhone: suspend (AccountPhoneDevice) -> Unit = {},
    val onGetMacApp: (String) -> Unit = {},
    val onManageDevices: () -> Unit = {},
    val onSignOut: () -> Unit = {},
    val onRetry: () -> Unit = {},
)
