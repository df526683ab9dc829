/*
 * Reports immersive mode as off whenever the owning Compose effect is disposed, whether on leaving
 * composition or on a key change.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.DisposableEffectResult

/** Leaves immersive mode on dispose. */
class ImmersiveDisposable(
    private val onImmersiveChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onImmersiveChange(false)
    }
}
