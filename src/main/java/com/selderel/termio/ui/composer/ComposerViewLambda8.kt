/*
 * Captures one call's enabled, focused and dark states, five colors, click and long-click
 * handlers, and change and defaults bitmasks. It replays them unchanged into composerViewBody8
 * whenever invoked.
 */
package com.selderel.termio.ui.composer

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

// Recomposition callback: re-runs the composable body with the captured arguments and flags
class ComposerViewLambda8(val isEnabled: Boolean, val isFocused: Boolean, val isDark: Boolean, val containerColor: Color, val contentColor: Color, val borderColor: Color, val accentColor: Color, val placeholderColor: Color, val onClick: () -> Unit, val onLongClick: () -> Unit, val changed: Int, val defaults: Int) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and flags differ between replays.
     */
    override fun invoke(composer: Composer, flags: Int) {
        composerViewBody8(isEnabled, isFocused, isDark, containerColor, contentColor, borderColor, accentColor, placeholderColor, onClick, onLongClick, changed, defaults, composer, flags)
    }
}
