/*
 * Renders the advanced connection settings: a connection mode picker, per-leg health rows, a
 * beginner guide toggle and a custom relay host field. All values come in as hoisted MutableState
 * objects and are read and written through Kotlin property delegates, so each edit updates the
 * caller's state directly. Each handler also persists the value: to RegionStore for the mode and
 * relay host, and to SharedPreferences for the guide flag. Changing the mode or the relay host
 * also increments the shared healthVersion counter, which any other code holding the same state
 * can observe.
 */
package com.selderel.termio.ui.settings

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.model.ConnectionHealth
import com.selderel.termio.store.ConnectionMode
import com.selderel.termio.store.RegionStore
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioField
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioType

@Composable
internal fun AdvancedSettingsContent(
    fgPrimary: Color,
    regionStore: RegionStore,
    prefs: SharedPreferences,
    connectionModeState: MutableState<ConnectionMode>,
    healthVersionState: MutableState<Int>,
    connectionHealthState: MutableState<ConnectionHealth?>,
    fgSecondary: Color,
    fgMuted: Color,
    beginnerGuideState: MutableState<Boolean>,
    debugRelayHostState: MutableState<String>,
) {
    var connectionMode by connectionModeState
    var healthVersion by healthVersionState
    // Read-only here; this composable displays health but never writes it.
    val connectionHealth by connectionHealthState
    var beginnerGuideEnabled by beginnerGuideState
    var debugRelayHost by debugRelayHostState
    Text(
        stringResource(R.string.connection_mode_label),
        style = TermioType.body.copy(color = fgPrimary),
    )
    // The order of these labels must match ConnectionMode.entries, because the picker converts
    // between list index and enum in both directions.
    val modeOptions = listOf(
        stringResource(R.string.connection_mode_auto),
        stringResource(R.string.connection_mode_cloudflare),
        stringResource(R.string.connection_mode_direct),
    )
    // The selected index comes from the enum's position, and onSelect maps the tapped index back
    // through entries; tapping the second label sets entries[1].
    TermioSegmentPicker(
        options = modeOptions,
        selected = ConnectionMode.entries.indexOf(connectionMode),
        onSelect = {
            connectionMode = ConnectionMode.entries[it]
            regionStore.connectionMode = connectionMode
            healthVersion++
        },
        modifier = Modifier.testTagId("debug-connection-mode"),
    )
    // Both health rows and their divider appear only while connectionHealthState holds a non-null
    // value.
    connectionHealth?.let { h ->
        Divider()
        // The hint under the relay leg is the host extracted from regionStore.resolvedRelayBaseUrl
        // by hostOf.
        ConnectionLegRow(
            label = stringResource(R.string.connection_health_app_to_relay),
            leg = h.legA,
            secondaryHint = regionStore.resolvedRelayBaseUrl.hostOf(),
            fgSecondary = fgSecondary,
            fgMuted = fgMuted,
        )
        ConnectionLegRow(
            label = stringResource(R.string.connection_health_mac_daemon),
            leg = h.legB,
            secondaryHint = h.legB.daemonLegSecondary(),
            fgSecondary = fgSecondary,
            fgMuted = fgMuted,
        )
    }
    // The flag is saved under the key "beginnerGuideEnabled"; apply() queues the write
    // asynchronously, so the in-memory state changes before the file on disk does.
    ToggleRow(
        label = stringResource(R.string.adv_beginner_guide),
        checked = beginnerGuideEnabled,
        onCheckedChange = {
            beginnerGuideEnabled = it
            prefs.edit().putBoolean("beginnerGuideEnabled", it).apply()
        },
    )
    Divider()
    Column(
        Modifier
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.debug_custom_relay_label),
            color = fgPrimary,
            style = TermioType.body,
        )
        Spacer(Modifier.height(TermioSpacing.xs))
        // Every keystroke updates the store and bumps healthVersion. Blank input is stored as
        // null, while the field keeps the raw text; typing two spaces shows them in the field but
        // clears regionStore.debugRelayHost.
        TermioField(
            value = debugRelayHost,
            onValueChange = {
                debugRelayHost = it
                regionStore.debugRelayHost = it.ifBlank { null }
                healthVersion++
            },
            placeholder = "https://relay.example.com",
            modifier = Modifier.fillMaxWidth().testTagId("debugCustomRelayURL"),
        )
        Spacer(Modifier.height(TermioSpacing.xs))
        Text(
            stringResource(R.string.debug_custom_relay_footer),
            color = fgMuted,
            style = TermioType.caption,
        )
    }
}
