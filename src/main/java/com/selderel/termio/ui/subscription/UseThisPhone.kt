package com.selderel.termio.ui.subscription

import androidx.compose.runtime.MutableState

import com.selderel.termio.model.AccountPhoneDevice

// Switches to the given device; on failure the error message is stored
// in usePhoneError.
suspend fun useThisPhone(
    callbacks: EntitlementActionCallbacks,
    device: AccountPhoneDevice,
    usePhoneError: MutableState<String?>
) {
    try {
        callbacks.onUseThisPhone(device)
    } catch (thrown: Throwable) {
        // The failure is stored, not rethrown. A throwable with no message still sets fixed text.
        usePhoneError.value = thrown.message ?: "Revoke failed"
    }
}
