package com.selverex.termio.ui.settings

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.network.RelayClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun saveEditingConfig(
    scope: CoroutineScope,
    editingState: MutableState<RoutingConfig?>,
    saved: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    client: RelayClient?,
    selectedProject: MutableState<String>,
    isEditing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    globalConfig: MutableState<RoutingConfig>,
    catalog: MutableState<RoutingCatalog>,
    configState: MutableState<RoutingConfig?>,
) {
    // With no edit in progress nothing is launched and every state is left untouched.
    val c = editingState.value ?: return
    // Cleared before the request so an earlier success flag isn't shown while this save runs.
    saved.value = false
    scope.launch {
        saving.value = true
        errorMsg.value = null
        val result = runCatching {
            // Without a client the save counts as a success with no answer.
            val api = client ?: return@runCatching null
            api.putRoutingConfig(selectedProject.value, c)
        }
        // A missing client also lands here, so editing ends and a reload runs even though nothing
        // was sent.
        if (result.isSuccess) {
            saved.value = true
            isEditing.value = false
            reload(
                loading,
                errorMsg,
                client,
                globalConfig,
                catalog,
                configState,
                selectedProject.value,
            )
        }
        result.exceptionOrNull()?.let { e ->
            if (e is CancellationException) throw e
            errorMsg.value = e.message ?: "Couldn't save routing config"
        }
        saving.value = false
    }
}

private fun resetToGlobal(
    scope: CoroutineScope,
    configState: MutableState<RoutingConfig?>,
    pendingReset: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    client: RelayClient?,
    selectedProject: MutableState<String>,
    saved: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    globalConfig: MutableState<RoutingConfig>,
    catalog: MutableState<RoutingCatalog>,
) {
    val current = configState.value ?: return
    // The reset payload comes from the config shown now, before the coroutine starts.
    val reset = routingResetConfig(current)
    // Cleared at once so the confirmation closes before the request finishes.
    pendingReset.value = false
    scope.launch {
        saving.value = true
        errorMsg.value = null
        val result = runCatching {
            // Without a client the reset counts as a success with no answer.
            val api = client ?: return@runCatching null
            api.putRoutingConfig(selectedProject.value, reset)
        }
        if (result.isSuccess) {
            saved.value = true
            isEditing.value = false
            reload(
                loading,
                errorMsg,
                client,
                globalConfig,
                catalog,
                configState,
                selectedProject.value,
            )
        }
        result.exceptionOrNull()?.let { e ->
            if (e is CancellationException) throw e
            errorMsg.value = e.message ?: "Couldn't reset routing config"
        }
        saving.value = false
    }
}
