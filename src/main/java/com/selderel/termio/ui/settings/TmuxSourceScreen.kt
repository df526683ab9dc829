/*
 * Builds the tmux source settings screen. It obtains a controller for the given source id and
 * optional relay client. A header with the back callback then sits above a scrollable picker list
 * driven by that controller, all on a glass background.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.selderel.termio.R
import com.selderel.termio.network.RelayClient
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioSpacing

@Composable
fun TmuxSourceScreen(
    sourceId: Int,
    title: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    client: RelayClient? = null,
) {
    // The picker list receives this controller, so the source id and client reach the list only
    // through it.
    val controller = rememberTmuxSourceController(sourceId, client)
    GlassBackground {
        Column(
            modifier = modifier.fillMaxSize().testTagId("tmux-source-screen"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsHeader(stringResource(R.string.tmux_source_title), onBack)
            // Scroll comes before padding, so the padding scrolls with the list content while the
            // header above stays fixed.
            TmuxSourcePickerList(
                controller,
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(TermioSpacing.lg),
            )
        }
    }
}
