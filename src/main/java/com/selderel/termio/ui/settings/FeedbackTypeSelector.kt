/*
 * Shows a segmented picker of feedback types whose selection is kept in a MutableIntState owned by
 * the caller, so the caller reads the chosen index from the state it passed in.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioSpacing

internal class FeedbackTypeSelector(
    private val typeOptions: List<String>,
    private val typeIndex: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        TermioSegmentPicker(
            options = typeOptions,
            selectedIndex = typeIndex.intValue,
            onSelect = { typeIndex.intValue = it },
            modifier = Modifier.padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                .testTagId("feedback-type"),
        )
    }
}
