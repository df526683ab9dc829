/*
 * Writes the simple class name of the current auth state to the debug log under TermioAuthGate.
 */
package com.selderel.termio.ui

import android.util.Log

import androidx.compose.runtime.State

import com.selderel.termio.store.AuthState

internal fun logAuthGate(authStateDelegate: State<AuthState>) {
    Log.d(
        "TermioAuthGate",
        "auth gate: ${authStateDelegate.value::class.java.simpleName}",
    )
}
