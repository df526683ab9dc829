/*
 * Maps a grant response's status onto a new TargetGrantState, carrying over the requirement held
 * by any non-granted state so Required, Pending and Denied keep it.
 */
package com.selderel.termio.model

/** Folds a grant response into the current state; an already granted state stays granted. */
fun TargetGrantState.apply(response: TargetGrantResponse): TargetGrantState {
    val requirement = when (this) {
        is TargetGrantState.Required -> requirement
        is TargetGrantState.Requesting -> requirement
        is TargetGrantState.Pending -> requirement
        is TargetGrantState.Denied -> requirement
        // Granted holds no requirement, and the response is never read, so its status cannot move
        // the state back.
        TargetGrantState.Granted -> return this
    }
    return when (response.status) {
        TargetGrantStatus.none -> TargetGrantState.Required(requirement)
        TargetGrantStatus.pending -> TargetGrantState.Pending(requirement, response.fingerprint)
        TargetGrantStatus.granted -> TargetGrantState.Granted
        // An expired grant is handled the same as a denial.
        TargetGrantStatus.denied, TargetGrantStatus.expired -> TargetGrantState.Denied(requirement)
    }
}
