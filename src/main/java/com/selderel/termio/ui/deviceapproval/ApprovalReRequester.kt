package com.selderel.termio.ui.deviceapproval

import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decides when to re-enroll an expired approval request.
 */
class ApprovalReRequester(private val enroll: suspend () -> DeviceApproval) {

    enum class State { IDLE, IN_FLIGHT, FAILED }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Re-enroll once when the given approval is EXPIRED and no request is in flight. */
    suspend fun autoRequestIfExpired(status: DeviceApproval) {
        // Only IDLE qualifies, so after a FAILED attempt the automatic path stops retrying until a
        // manual request succeeds.
        if (status.status == DeviceApprovalStatus.EXPIRED && _state.value == State.IDLE) {
            request()
        }
    }

    /**
     * Manual "Request again" tap. Proceeds from IDLE or FAILED; returns false while a request is
     * already in flight (double-tap guard). Success returns to IDLE and yields true; a failure
     * moves to FAILED and yields false. Cancellation is rethrown.
     */
    suspend fun request(): Boolean {
        if (_state.value == State.IN_FLIGHT) return false
        _state.value = State.IN_FLIGHT
        return try {
            // The returned approval is discarded. Success means only that enroll did not throw.
            enroll()
            _state.value = State.IDLE
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = State.FAILED
            false
        }
    }
}
