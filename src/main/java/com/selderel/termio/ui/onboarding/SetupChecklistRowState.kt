package com.selderel.termio.ui.onboarding

import com.selderel.termio.generated.SetupChecklistObservation
import com.selderel.termio.generated.SetupChecklistState

/**
 * Carries both state and observation; this class computes neither from the other.
 */
data class SetupChecklistRowState(
    val id: String,
    val title: String,
    val state: SetupChecklistState,
    val observation: SetupChecklistObservation,
    val detail: String
)
