/*
 * Describes one setup checklist row and maps its id to an action-button string resource.
 */
package com.selderel.termio.ui.onboarding

import com.selderel.termio.R
import com.selderel.termio.generated.SetupChecklistObservation
import com.selderel.termio.generated.SetupChecklistState

/**
 * Any id besides the three listed, including "phone.device_authorized", falls to the request-again
 * label, so new ids share that text.
 */
data class SetupChecklistRowState(
    val id: String,
    val title: String,
    val state: SetupChecklistState,
    val observation: SetupChecklistObservation,
    val detail: String
) {
    /** Label of the row's action button, by row id. */
    val actionLabelResId: Int
        get() = when (id) {
            "phone.account_signed_in" -> R.string.setup_checklist_signin_cta
            "phone.mac_seen" -> R.string.pair_install_on_mac
            "phone.mac_connected" -> R.string.pair_a_mac
            else -> R.string.approval_request_again
        }
}
