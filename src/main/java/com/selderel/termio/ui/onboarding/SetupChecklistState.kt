/*
 * Turns auth, bootstrap and device-approval state into checklist observations, then turns those
 * observations into ordered checklist rows and a phone setup screen.
 * androidSetupChecklistObservations builds the observations value. visibleRows reads it against
 * the generated contract's row list, and isComplete and phoneSetupScreen both build on
 * visibleRows. Row states cascade, so after the first visible row that is not complete, every
 * later row is blocked.
 */
package com.selderel.termio.ui.onboarding

import com.selderel.termio.generated.SetupChecklistContract
import com.selderel.termio.generated.SetupChecklistObservation
import com.selderel.termio.generated.SetupChecklistState
import com.selderel.termio.generated.SetupChecklistVisibilityKey
import com.selderel.termio.generated.observation
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus
import com.selderel.termio.store.AuthState
import com.selderel.termio.store.BootstrapStore

private const val ACCOUNT_ROW_ID = "phone.account_signed_in"

fun androidSetupChecklistObservations(
    authState: AuthState,
    bootstrap: BootstrapStore.UiState,
    deviceApproval: DeviceApproval?,
): AndroidSetupChecklistObservations {
    // Any auth state other than LoggedIn or NetworkError maps to UNKNOWN.
    val account = when (authState) {
        is AuthState.LoggedIn -> SetupChecklistObservation.OBSERVEDTRUE
        is AuthState.NetworkError -> SetupChecklistObservation.SOURCEERROR
        else -> SetupChecklistObservation.UNKNOWN
    }
    // A failed bootstrap gives SOURCEERROR, unlike LOADING's UNKNOWN, and only a loaded bootstrap
    // reports whether a daemon is paired.
    val pairing = when (bootstrap.phase) {
        BootstrapStore.Phase.LOADING -> SetupChecklistObservation.UNKNOWN
        BootstrapStore.Phase.FAILED -> SetupChecklistObservation.SOURCEERROR
        BootstrapStore.Phase.LOADED -> if (bootstrap.hasPairedDaemon) {
            SetupChecklistObservation.OBSERVEDTRUE
        } else {
            SetupChecklistObservation.OBSERVEDFALSE
        }
    }
    // Connection reuses the pairing observation, so relayMacObserved and relayDaemonAssociated
    // always carry the same value.
    val connection = pairing
    // True only when an approval record exists and is not APPROVED; visibleRows uses this flag to
    // show rows whose visibility is not ALWAYS.
    val deviceAuthorizationUnresolved =
        deviceApproval != null && deviceApproval.status != DeviceApprovalStatus.APPROVED
    // A missing approval record counts as authorized, the same as APPROVED.
    val deviceAuthorization = when (deviceApproval?.status) {
        null,
        DeviceApprovalStatus.APPROVED,
        -> SetupChecklistObservation.OBSERVEDTRUE
        DeviceApprovalStatus.PENDING,
        DeviceApprovalStatus.DENIED,
        DeviceApprovalStatus.EXPIRED,
        -> SetupChecklistObservation.OBSERVEDFALSE
    }
    return AndroidSetupChecklistObservations(
        phoneAccountValidated = account,
        relayMacObserved = pairing,
        relayDaemonAssociated = connection,
        phoneDeviceAuthorized = deviceAuthorization,
        deviceAuthorizationUnresolved = deviceAuthorizationUnresolved,
    )
}

fun AndroidSetupChecklistObservations.visibleRows(locale: String = "en"): List<SetupChecklistRowState> {
    // An unknown locale falls back to the "en" copy; getValue throws if "en" itself is absent.
    val copy = SetupChecklistContract.localizedCopy[locale] ?: SetupChecklistContract.localizedCopy.getValue("en")
    // Once a row is not complete, every following row is blocked.
    var previousComplete = true
    return SetupChecklistContract.rows.filter { row ->
        row.visibilityKey == SetupChecklistVisibilityKey.ALWAYS || deviceAuthorizationUnresolved
    }.map { row ->
        val observation = observation(row.predicateKey)
        // For example, if the first row resolves COMPLETE and the second does not, the third is
        // BLOCKED whatever its own observation.
        val state = if (previousComplete) SetupChecklistContract.state(observation) else SetupChecklistState.BLOCKED
        previousComplete = previousComplete && state == SetupChecklistState.COMPLETE
        SetupChecklistRowState(
            id = row.id,
            title = copy[row.titleKey] ?: row.titleKey,
            state = state,
            observation = observation,
            detail = copy[row.stateDetailKeys[state]] ?: row.stateDetailKeys[state].orEmpty(),
        )
    }
}

/**
 * Both arguments come from rows built with the default "en" locale: a map from each visible row id
 * to its state, and the set of visible ids.
 */
fun AndroidSetupChecklistObservations.isComplete(): Boolean =
    SetupChecklistContract.isComplete(
        visibleRows().associate { it.id to it.state },
        visibleRows().map { it.id }.toSet(),
    )

fun AndroidSetupChecklistObservations.phoneSetupScreen(locale: String = "en"): PhoneSetupScreen {
    val rows = visibleRows(locale)
    // Without a completed account row, the sign-in screen is shown instead of steps.
    val account = rows.firstOrNull { it.id == ACCOUNT_ROW_ID } ?: return PhoneSetupScreen.SignIn
    if (account.state != SetupChecklistState.COMPLETE) return PhoneSetupScreen.SignIn
    val operationalRows = rows.filterNot { it.id == ACCOUNT_ROW_ID }
    // Only the first non-complete operational row becomes CURRENT, and any later rows, blocked
    // ones included, are UPCOMING.
    val currentId = operationalRows.firstOrNull { it.state != SetupChecklistState.COMPLETE }?.id
    return PhoneSetupScreen.Steps(
        operationalRows.map { row ->
            PhoneSetupStep(
                id = row.id,
                emphasis = when {
                    row.state == SetupChecklistState.COMPLETE -> PhoneSetupEmphasis.COMPLETED
                    row.id == currentId -> PhoneSetupEmphasis.CURRENT
                    else -> PhoneSetupEmphasis.UPCOMING
                },
            )
        }
    )
}

/**
 * Maps a language code to a copy locale key: "zh" becomes "zh-rCN", and any language not listed
 * uses "en".
 */
fun setupChecklistLocaleCode(language: String): String = when (language) {
    "zh" -> "zh-rCN"
    "de", "ja", "ko" -> language
    else -> "en"
}
