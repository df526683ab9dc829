/*
 * Connects each group row's action callbacks to state shared across the screen. Disband only
 * records its target. Delete launches deleteGroup in the given scope. Rename fills the text from
 * the current alias, clears any earlier error and then sets the rename target. The caller passes
 * in all the state holders, so every row reads and writes the same dialog, deleting and error
 * state.
 */
package com.selderel.termio.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.store.ProjectAliasStore
import com.selderel.termio.store.SessionsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Per-item body of the projects LazyColumn: each group row sits in a draggable wrapper.
@Composable
internal fun LazyItemScope.ProjectsItemContent(
    items: List<CrewProjectGroup>,
    index: Int,
    dragState: com.selderel.termio.ui.projects.DragDropState,
    machineLabelFor: (CrewProjectGroup) -> String?,
    aliasStore: ProjectAliasStore,
    onOpenDetail: (CrewProjectGroup, String) -> Unit,
    scope: CoroutineScope,
    store: SessionsStore,
    onEditCrew: (CrewProjectGroup) -> Unit,
    deleting: MutableState<Set<String>>,
    actionError: MutableState<String?>,
    renameText: MutableState<String>,
    renameTarget: MutableState<CrewProjectGroup?>,
    disbandTarget: MutableState<CrewProjectGroup?>,
) {
    // The index must lie within items, or this lookup throws.
    val group = items[index]
    DraggableItem(dragState, index) {
        ProjectsItemActions(
            group = group,
            aliasStore = aliasStore,
            machineLabel = machineLabelFor(group),
            onOpenDetail = onOpenDetail,
            onEditCrew = onEditCrew,
            onAskDisband = { disbandTarget.value = it },
            onAskDelete = { target ->
                scope.launch { deleteGroup(target, store, actionError, deleting) }
            },
            onAskRename = { target ->
                renameText.value = aliasStore.aliasFor(target.project).orEmpty()
                actionError.value = null
                renameTarget.value = target
            },
        )
    }
}
