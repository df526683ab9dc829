/*
 * Keeps the target-grant flow as a StateFlow that stays null until require or showPreview sets it.
 * require records a Required state, filling in the daemon id and machine name from the caller when
 * the server left them out. requestAccess moves a Required or Denied state to Requesting, then
 * applies the relay's response. refreshAfterControlFrame asks for status only while the state is
 * Pending.
 */
package com.selderel.termio.store

import com.selderel.termio.model.TargetGrantRequirement
import com.selderel.termio.model.TargetGrantState
import com.selderel.termio.model.apply
import com.selderel.termio.network.RelayClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TargetGrantStore(private val relay: RelayClient?) {
    private val _state = MutableStateFlow<TargetGrantState?>(null)
    val state: StateFlow<TargetGrantState?> = _state.asStateFlow()

    fun require(server: TargetGrantRequirement, daemonId: Int, machineName: String?) {
        _state.value = TargetGrantState.Required(server.copy(
            daemonId = server.daemonId ?: daemonId,
            machineName = server.machineName ?: machineName,
        ))
    }

    suspend fun requestAccess() {
        val requirement = (_state.value as? TargetGrantState.Required)?.requirement
            ?: (_state.value as? TargetGrantState.Denied)?.requirement ?: return
        val daemonId = requirement.daemonId ?: return
        _state.value = TargetGrantState.Requesting(requirement)
        // If the relay is null or the call throws, the response is null and the state falls back
        // to Required, even when it started as Denied.
        val response = runCatching { relay?.requestTargetGrant(daemonId) }.getOrNull()
        if (response == null) {
            _state.value = TargetGrantState.Required(requirement)
            return
        }
        // Re-reads the state after the suspending call, and uses Required if it was cleared in the
        // meantime.
        val current = _state.value ?: TargetGrantState.Required(requirement)
        _state.value = current.apply(response)
    }

    suspend fun refreshAfterControlFrame() {
        val pending = _state.value as? TargetGrantState.Pending ?: return
        val daemonId = pending.requirement.daemonId ?: return
        // A failed status call leaves Pending in place until the next control frame.
        val response = runCatching { relay?.targetGrantStatus(daemonId) }.getOrNull() ?: return
        _state.value = pending.apply(response)
    }

    fun showPreview() {
        _state.value = TargetGrantState.Required(
            TargetGrantRequirement(
                "grant_required",
                daemonId = 1,
                machineName = "Studio Mac",
            ),
        )
    }
}
