/*
 * Renders a tappable settings row that passes the stored Context and URL to openExternalUrl when
 * clicked. The class is itself a composable function object: callers build it once with its
 * Context and URL and then invoke it inside composition.
 */
package com.selderel.termio.ui.settings

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.LaptopMac
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioListRow
import com.selderel.termio.ui.designsystem.TermioRow
import com.selderel.termio.ui.testTagId

/** "Get the Mac client" link row. */
internal class MyMacsGetMacClientRow(
    private val context: Context,
    private val getMacClientUrl: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label is resolved from resources at composition time, and the fixed test tag gives
        // UI tests a stable handle on this row.
        TermioListRow(
            primary = stringResource(R.string.get_mac_client),
            modifier = Modifier.testTagId("mymacs-get-mac-client"),
            icon = Icons.Filled.LaptopMac,
            iconSize = TermioRow.leadingSlotSize,
            onClick = { openExternalUrl(context, getMacClientUrl) },
        ) {
            // The trailing icon has a null content description, so accessibility services skip it
            // and the row's text carries its meaning.
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
        }
    }
}
