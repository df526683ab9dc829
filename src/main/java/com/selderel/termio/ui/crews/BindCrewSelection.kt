/*
 * Binds the chosen manager and coworkers to a project through the store and reports progress
 * through the passed state holders.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.CrewSelection
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.subscription.PaywallPresenter

internal suspend fun bindCrewSelection(store: SessionsStore, project: String, onBound: () -> Unit, paywall: PaywallPresenter, selectionState: MutableState<CrewSelection>, bindingState: MutableState<Boolean>, errorMsgState: MutableState<String?>, didBindState: MutableState<Boolean>) {
    // With no manager chosen it returns at once and leaves the busy and error states untouched.
    val manager = selectionValue(selectionState).managerId ?: return
    setBinding(bindingState, true); setErrorMsg(errorMsgState, null)
    // Coworker ids are sorted, so the same set always reaches bindCrew in the same order.
    try { store.crew.bindCrew(project, manager, selectionValue(selectionState).coworkerIds.sorted()); setDidBind(didBindState, true); onBound() }
    catch (e: Exception) { if (!paywall.presentIfNeeded(e)) setErrorMsg(errorMsgState, e.message ?: "Bind failed") }
    setBinding(bindingState, false)
}
