/*
 * Runs the sheet's spawn action for an agent team: it marks the sheet busy, creates either an
 * Agent Group through the pane actions or a crew through the crew actions, logs the count, and
 * reports the result to the caller. The Compose state holders are shared with the sheet, so the
 * function reads the user's choices from them and writes the busy flag and error text back. Only
 * the failure path clears the busy flag.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.store.CrewActions
import com.selderel.termio.store.PaneActions
import com.selderel.termio.telemetry.AnalyticsTaxonomyBuckets
import com.selderel.termio.telemetry.TelemetryClient
import com.selderel.termio.telemetry.TelemetryMetaValue
import com.selderel.termio.ui.subscription.PaywallPresenter

/**
 * Creates an agent team (or an Agent Group) for the slug, on the selected Mac when one is given,
 * then reports it through [onSpawned].
 */
internal suspend fun spawnCrewFromSheet(
    selectedDaemonId: Int?,
    store: CrewActions,
    slug: String,
    trimmedTask: String,
    agentRoot: String,
    agentGroupStore: PaneActions?,
    onSpawned: (slug: String?, paneCount: Int?, provider: String?) -> Unit,
    paywallPresenter: PaywallPresenter,
    onDismiss: () -> Unit,
    spawning: MutableState<Boolean>,
    spawnError: MutableState<String?>,
    giveThemManager: MutableState<Boolean>,
    crewSize: MutableIntState,
    selectedModel: MutableState<String>,
    selectedAgent: MutableState<CrewAgentKind>,
    agentGroupCount: MutableIntState,
) {
    spawning.value = true
    spawnError.value = null
    try {
        // The reported count follows the branch: for example, with giveThemManager off and
        // agentGroupCount 3, it reports 3 whatever crewSize holds.
        val spawnedCount = if (giveThemManager.value) crewSize.intValue else agentGroupCount.intValue
        if (!giveThemManager.value) {
            // Agent Group: created through the pane actions on the selected Mac.
            val ags = requireNotNull(agentGroupStore) { "Agent Group actions unavailable" }
            // A missing Mac or pane actions makes requireNotNull throw, and the catch below shows
            // its message as the error, such as "Select a Mac first".
            val daemon = requireNotNull(selectedDaemonId) { "Select a Mac first" }
            // An empty slug is sent as a null window name.
            ags.createAgentGroup(
                daemonId = daemon,
                count = agentGroupCount.intValue,
                model = selectedAgent.value.name.lowercase(),
                windowName = slug.ifEmpty { null },
                memberModel = selectedModel.value,
            )
        } else if (selectedDaemonId != null) {
            // An empty task or agent root is sent as null in both crew calls.
            store.createCrewOnDaemon(
                slug,
                crewSize.intValue,
                selectedModel.value,
                selectedAgent.value.name.lowercase(),
                trimmedTask.ifEmpty { null },
                agentRoot.ifEmpty { null },
                selectedDaemonId,
            )
        } else {
            store.createCrew(
                slug,
                crewSize.intValue,
                selectedModel.value,
                selectedAgent.value.name.lowercase(),
                trimmedTask.ifEmpty { null },
                agentRoot.ifEmpty { null },
            )
        }
        // Telemetry gets only a bucket of the count, not the slug or task.
        TelemetryClient.log(
            "crew_created",
            meta = mapOf(
                "count_bucket" to
                    TelemetryMetaValue.Str(AnalyticsTaxonomyBuckets.crewCountBucket(spawnedCount)),
            ),
        )
        onSpawned(slug, spawnedCount, selectedAgent.value.name.lowercase())
    } catch (e: Exception) {
        spawning.value = false
        // When presentIfNeeded returns false, the exception's message is shown, or fixed text if
        // the message is null.
        if (!paywallPresenter.presentIfNeeded(e)) {
            spawnError.value = e.message ?: "Couldn't create agent team"
        } else {
            onDismiss() // the paywall took over; close the sheet
        }
    }
}
