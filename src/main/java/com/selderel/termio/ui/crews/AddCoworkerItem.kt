/*
 * Renders the add-coworker card as a lazy list item and wires it to state holders owned by the
 * caller. During composition it reads the busy flag, error text and chosen model from those
 * holders, and asks CrewRoomGate how many coworkers may be added next. Picking a model writes
 * straight into the model state. A tap launches addWorker in the given scope with every state
 * holder, so results appear on the card through recomposition.
 */
package com.selderel.termio.ui.crews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.selderel.termio.model.AgentModelCatalog
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.model.CrewRoomGate
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.subscription.PaywallPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AddCoworkerItem(project: String, addHighlighted: Boolean, currentCoworkerCount: Int, scope: CoroutineScope, currentCrewId: String, store: SessionsStore, paywall: PaywallPresenter, addingCoworkerState: MutableState<Boolean>, addCoworkerDoneState: MutableState<Boolean>, addCoworkerErrorState: MutableState<String?>, addCoworkerModelState: MutableState<String>) {
    // Reading through delegation subscribes this composable to the holder, so the card recomposes
    // when busy or error changes.
    val addingCoworker by addingCoworkerState
    val addCoworkerError by addCoworkerErrorState
    // The next batch size is derived from the current count; with no room left it is 0 and the
    // card is disabled.
    val nextAddCount = CrewRoomGate.nextAddCount(currentCoworkerCount)
    // Model choices always come from the CLAUDE agent kind.
    val options = AgentModelCatalog.options(CrewAgentKind.CLAUDE)
    // A var delegate, so that onSelectModel below can assign to the shared holder.
    var addCoworkerModel by addCoworkerModelState
    AddCoworkerCard(
        project = project,
        selected = addHighlighted,
        busy = addingCoworker,
        disabled = nextAddCount == 0,
        status = addCoworkerError,
        count = currentCoworkerCount,
        total = CrewRoomGate.MAX_COWORKERS,
        modelOptions = options,
        selectedModelValue = addCoworkerModel,
        onSelectModel = { addCoworkerModel = it },
        onTap = {
            scope.launch {
                // The count passed here is the value captured at this composition, not one read
                // again at tap time.
                addWorker(currentCoworkerCount, store, currentCrewId, paywall, addingCoworkerState, addCoworkerErrorState, addCoworkerDoneState, addCoworkerModelState)
            }
        },
    )
}
