/*
 * Shows an indeterminate accent spinner in the middle of whatever space the caller gives, using a
 * filling Box so it does not sit at the top start.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Full-page loading state: an accent spinner centered in the space it is given. */
@Composable
fun TermioPageLoading() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The 2.5dp stroke is heavier than the 2dp spinner TermioButton shows.
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = TermioTokens.accent(),
            strokeWidth = 2.5.dp,
        )
    }
}
