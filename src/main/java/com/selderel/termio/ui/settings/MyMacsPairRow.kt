/*
 * Renders the settings row that starts pairing a Mac, forwarding a tap straight to the onPairMac
 * callback and keeping no state of its own. Being a composable function object, it is built with
 * the callback and invoked inside composition.
 */
package com.selderel.termio.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioListRow
import com.selderel.termio.ui.designsystem.TermioRow
import com.selderel.termio.ui.testTagId

/** "Pair a Mac" action row. */
internal class MyMacsPairRow(
    private val onPairMac: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both the title and the subtitle come from string resources and are resolved each time
        // the row composes.
        TermioListRow(
            primary = stringResource(R.string.pair_a_mac),
            modifier = Modifier.testTagId("mymacs-pair"),
            icon = Icons.Filled.AddCircle,
            iconSize = TermioRow.leadingSlotSize,
            onClick = onPairMac,
            secondary = stringResource(R.string.mymacs_pair_subtitle),
        ) {
            // The trailing arrow has a null content description, so accessibility services skip
            // it.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}
