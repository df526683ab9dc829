/*
 * Asks the given requester to request again; no recovery state changes here.
 */
package com.selderel.termio.ui.deviceapproval

private suspend fun reRequestCode(requester: ApprovalReRequester) {
  requester.request()
}
