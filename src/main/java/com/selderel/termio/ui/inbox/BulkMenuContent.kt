/*
 * Builds the bulk-actions dropdown items as a ColumnScope lambda that reads and writes two
 * MutableState flags owned by the caller. Both items first close the menu; one then runs the
 * archive-read callback, and the other only raises the archive-all confirmation flag.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId

// Items of the bulk actions menu: archive read threads, or ask to confirm archiving all of them.
internal fun BulkMenuContent(
    onArchiveRead: () -> Unit,
    bulkMenuOpen: MutableState<Boolean>,
    confirmArchiveAll: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.inbox_archive_read)) },
        onClick = remember(onArchiveRead) {
            {
                // This handler is remembered with onArchiveRead as its key, so when the caller
                // passes a new callback, a fresh handler that calls it is built.
                bulkMenuOpen.value = false
                onArchiveRead()
            }
        },
        modifier = Modifier.testTagId("messages-archive-read"),
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.inbox_archive_all)) },
        onClick = remember {
            {
                bulkMenuOpen.value = false
                // No archiving happens in this item; it only sets the confirmation flag for the
                // caller.
                confirmArchiveAll.value = true
            }
        },
        modifier = Modifier.testTagId("messages-archive-all"),
    )
}
