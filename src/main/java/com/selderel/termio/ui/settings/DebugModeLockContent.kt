/*
 * Shows a debug mode switch whose checked value mirrors the isUnlocked state; turning it off locks
 * the DebugModeStore.
 */
package com.selderel.termio.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.store.DebugModeStore
import com.selderel.termio.ui.testTagId

@Composable
internal fun DebugModeLockContent(debugModeStore: DebugModeStore, isUnlocked: State<Boolean>) {
    val debugModeEnabled by isUnlocked
    // Only switching off has an effect; switching on calls nothing, so the switch can turn on only
    // when isUnlocked changes elsewhere.
    ToggleRow(
        title = stringResource(R.string.adv_debug_mode_enabled),
        checked = debugModeEnabled,
        onChange = { on -> if (!on) debugModeStore.lock() },
        modifier = Modifier.testTagId("debugModeLockToggle"),
    )
}
