/*
 * Renders the screen a device sees while its sign-in waits for approval, choosing the title,
 * message, fingerprint and controls from one DeviceApproval value. The main composable keeps the
 * recovery step and the typed code in remembered local state. It runs its suspend callbacks in a
 * composition-scoped coroutine scope and passes the recovery step to RecoveryControls for drawing.
 * For an expired request, an ApprovalReRequester keyed on the status is asked to auto-request from
 * a LaunchedEffect, and its state flow drives a spinner, an error line or a retry button.
 * Top-level helpers pick text by status and approver readiness and format a denial cooldown.
 */
package com.selderel.termio.ui.deviceapproval

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.model.ApprovalTarget
import com.selderel.termio.model.ApproverReadiness
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.termioTopBarInsets
import com.selderel.termio.ui.designsystem.TermioType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Screen shown while this device waits for approval. Offers sign-out, an
 * automatic re-request when the request has expired, and account recovery
 * when no approver can approve the request.
 */
@Composable
fun DeviceApprovalWaitingScreen(
    status: DeviceApproval,
    onSignOut: () -> Unit,
    onRequestApprovalAgain: suspend () -> DeviceApproval,
    onRequestRecovery: suspend () -> Unit,
    onConfirmRecovery: suspend (String) -> Long,
    onCompleteRecovery: suspend () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope is tied to this composition, so coroutines started from the recovery and retry
    // buttons are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Held with remember and not keyed on the status, so the recovery step survives recomposition
    // and status changes while composed, but it is not saved across configuration changes.
    var recoveryState by remember { mutableStateOf<RecoveryState>(RecoveryState.READY) }
    // The typed recovery code is read when the confirm coroutine starts, so the value sent is
    // whatever the field held at the tap.
    var recoveryCode by remember { mutableStateOf("") }
    // Automatic (not tied to a tap) re-request when the request is already
    // expired, with a retry fallback if it fails. Keyed on the status.
    val requester = remember(status.status) {
        // Keyed on status.status, so a change such as EXPIRED to PENDING and back to EXPIRED
        // builds a fresh requester with its own state, capturing the onRequestApprovalAgain lambda
        // from that composition.
        ApprovalReRequester(onRequestApprovalAgain)
    }
    // Collecting the requester's state flow recomposes the expired section whenever the requester
    // moves between IDLE, IN_FLIGHT and FAILED.
    val requesterState by requester.state.collectAsState()
    // Because the requester is itself keyed on the status, both keys change together; a change
    // cancels the running effect and starts a new one with the status captured at that moment.
    LaunchedEffect(status.status, requester) {
        requester.autoRequestIfExpired(status)
    }

    // Stacks the sign-out bar at the top and fills the rest of the height with the centred content
    // column.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TermioTokens.bgBase)
            .testTagId("device-approval-waiting-screen"),
        verticalArrangement = Arrangement.Top,
    ) {
        // The sign-out button sits at the end edge, pushed below the top-bar insets so it is not
        // drawn under the system bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .termioTopBarInsets()
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
            contentAlignment = Alignment.CenterEnd,
        ) {
            TextButton(
                onClick = onSignOut,
                modifier = Modifier.testTagId("device-approval-signout"),
            ) { Text(stringResource(R.string.sidebar_sign_out)) }
        }

        // fillMaxSize combined with Arrangement.Center centres the content vertically in the
        // height left under the sign-out bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = TermioSpacing.xl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(TermioTokens.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                // The shield is decorative, so it has no content description and screen readers
                // skip it.
                Icon(
                    Icons.Filled.Shield,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = TermioTokens.accent,
                )
            }

            Spacer(Modifier.height(TermioSpacing.lg))

            // titleFor returns fixed English strings rather than string resources, so the title is
            // not localised the way the message resources are.
            Text(
                text = titleFor(status.status),
                style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
                textAlign = TextAlign.Center,
                fontSize = 22.sp,
                modifier = Modifier.testTagId("device-approval-title"),
            )

            Spacer(Modifier.height(TermioSpacing.sm))

            Text(
                text = messageFor(status),
                style = TermioType.body.copy(color = TermioTokens.fgSecondary),
                textAlign = TextAlign.Center,
                modifier = Modifier.testTagId("device-approval-message"),
            )

            // The fingerprint is shown for every status whenever it is non-null, in monospace with
            // wide letter spacing so each character stands apart for comparison.
            status.fingerprint?.let { fingerprint ->
                Spacer(Modifier.height(TermioSpacing.lg))
                Text(
                    text = fingerprint,
                    style = TermioType.headingMd.copy(
                        color = TermioTokens.fgPrimary,
                        letterSpacing = 4.sp,
                        fontFamily = FontFamily.Monospace,
                    ),
                    modifier = Modifier.testTagId("device-approval-fingerprint"),
                )
            }

            // Only PENDING adds controls here; the DENIED and EXPIRED extras are drawn by the
            // separate checks below this when.
            when (status.status) {
                DeviceApprovalStatus.PENDING -> {
                    Spacer(Modifier.height(TermioSpacing.lg))
                    // The spinner and auto-update hint appear only when readiness is READY; any
                    // other readiness, including null, shows no waiting indicator.
                    if (canAutoWaitForApproval(status.approverReadiness)) {
                        // The stroke width works out to half of xs (xs minus xs/2), and the
                        // diameter is xl plus xs.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(TermioSpacing.xl + TermioSpacing.xs)
                                .testTagId("device-approval-spinner"),
                            color = TermioTokens.accent,
                            strokeWidth = TermioSpacing.xs - TermioSpacing.xs / 2,
                        )
                        Spacer(Modifier.height(TermioSpacing.sm))
                        Text(
                            text = stringResource(R.string.approval_auto_updates),
                            style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                            modifier = Modifier.testTagId("device-approval-auto-hint"),
                        )
                    }
                    // The pairing code is shown only while PENDING, formatted into the
                    // device_approval_pairing_code resource.
                    status.pairingCode?.let { pairingCode ->
                        Spacer(Modifier.height(TermioSpacing.md))
                        Text(
                            text = stringResource(R.string.device_approval_pairing_code, pairingCode),
                            style = TermioType.headingMd.copy(
                                color = TermioTokens.fgPrimary,
                                fontFamily = FontFamily.Monospace,
                            ),
                            modifier = Modifier.testTagId("device-approval-pairing-code"),
                        )
                    }
                    // The recovery and spinner checks test different readiness values, so a
                    // pending screen never shows both at once.
                    if (shouldOfferRecovery(status.approverReadiness)) {
                        Spacer(Modifier.height(TermioSpacing.lg))
                        RecoveryControls(
                            state = recoveryState,
                            code = recoveryCode,
                            onCodeChange = { recoveryCode = it },
                            onRequest = {
                                scope.launch {
                                    // REQUESTING is set before the suspend call so
                                    // RecoveryControls shows progress while it runs; a thrown
                                    // Exception turns into ERROR, and normal return moves on to
                                    // CODE_SENT.
                                    recoveryState = RecoveryState.REQUESTING
                                    recoveryState = try {
                                        onRequestRecovery()
                                        RecoveryState.CODE_SENT
                                    } catch (e: Exception) { RecoveryState.ERROR }
                                }
                            },
                            onConfirm = {
                                scope.launch {
                                    recoveryState = RecoveryState.CONFIRMING
                                    recoveryState = try {
                                        // The Long returned by onConfirmRecovery is stored inside
                                        // HOLD; while the call suspends, the state stays
                                        // CONFIRMING.
                                        RecoveryState.HOLD(onConfirmRecovery(recoveryCode))
                                    } catch (e: Exception) { RecoveryState.ERROR }
                                }
                            },
                            onComplete = {
                                scope.launch {
                                    // On success the state becomes COMPLETED, which shows only a
                                    // success line and offers no further button.
                                    recoveryState = RecoveryState.COMPLETING
                                    recoveryState = try {
                                        onCompleteRecovery()
                                        RecoveryState.COMPLETED
                                    } catch (e: Exception) { RecoveryState.ERROR }
                                }
                            },
                        )
                    }
                }
                // Approved and denied statuses add nothing in this when; the denial cooldown is
                // handled after it.
                DeviceApprovalStatus.APPROVED, DeviceApprovalStatus.DENIED -> Unit
                DeviceApprovalStatus.EXPIRED -> {}
            }

            // When denied, show the server-set retry cooldown, if there is one.
            if (status.status == DeviceApprovalStatus.DENIED) {
                // The current time is read on each composition, so the cooldown line disappears
                // only when something recomposes after deniedUntil has passed.
                deniedCooldownText(status.deniedUntil, System.currentTimeMillis())?.let { cooldown ->
                    Spacer(Modifier.height(TermioSpacing.md))
                    Text(
                        text = cooldown,
                        style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.testTagId("device-approval-denied-cooldown"),
                    )
                }
            }

            // Expired: a fresh request is sent automatically on entry (LaunchedEffect
            // above). Shows a loading state while it runs, then a retry button.
            if (status.status == DeviceApprovalStatus.EXPIRED) {
                Spacer(Modifier.height(TermioSpacing.lg))
                // IN_FLIGHT shows a spinner and text, FAILED shows the error line, and IDLE adds
                // nothing above the button.
                when (requesterState) {
                    ApprovalReRequester.State.IN_FLIGHT -> {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(28.dp)
                                .testTagId("device-approval-requesting-spinner"),
                            color = TermioTokens.accent,
                            strokeWidth = 2.5.dp,
                        )
                        Spacer(Modifier.height(TermioSpacing.sm))
                        Text(
                            text = stringResource(R.string.approval_requesting),
                            style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                            modifier = Modifier.testTagId("device-approval-requesting-text"),
                        )
                    }
                    ApprovalReRequester.State.FAILED -> {
                        Text(
                            text = stringResource(R.string.approval_request_failed),
                            style = TermioType.bodySm.copy(color = TermioTokens.statusErr),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.testTagId("device-approval-request-failed"),
                        )
                        Spacer(Modifier.height(TermioSpacing.md))
                    }
                    ApprovalReRequester.State.IDLE -> {}
                }
                // The retry button is hidden while a request is in flight, so a second tap cannot
                // start an overlapping request; it shows in IDLE and FAILED.
                if (requesterState != ApprovalReRequester.State.IN_FLIGHT) {
                    Spacer(Modifier.height(TermioSpacing.lg))
                    TermioButton(
                        role = TermioButtonRole.PRIMARY,
                        modifier = Modifier.testTagId("device-approval-request-again"),
                        onClick = { scope.launch { requester.request() } },
                        content = { Text(stringResource(R.string.device_approval_request_approval_again)) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one recovery step from the state it is given and owns no state itself; the caller's
 * callbacks change the step. READY explains recovery and offers a start button. The three
 * in-progress states share one spinner. CODE_SENT takes the code, HOLD offers completion,
 * COMPLETED shows success, and ERROR offers a retry.
 */
@Composable
private fun RecoveryControls(
    state: RecoveryState,
    code: String,
    onCodeChange: (String) -> Unit,
    onRequest: () -> Unit,
    onConfirm: () -> Unit,
    onComplete: () -> Unit,
) {
    // HOLD carries a value and is matched with is, while the other states are matched by identity.
    when (state) {
        RecoveryState.READY -> {
            Text(stringResource(R.string.device_recovery_explanation), style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary), textAlign = TextAlign.Center)
            Spacer(Modifier.height(TermioSpacing.md))
            TermioButton(role = TermioButtonRole.PRIMARY, modifier = Modifier.testTagId("device-recovery-start"), onClick = onRequest, content = { Text(stringResource(R.string.device_recovery_start)) })
        }
        RecoveryState.REQUESTING, RecoveryState.CONFIRMING, RecoveryState.COMPLETING -> {
            CircularProgressIndicator(modifier = Modifier.testTagId("device-recovery-progress"), color = TermioTokens.accent)
        }
        RecoveryState.CODE_SENT -> {
            Text(stringResource(R.string.device_recovery_code_sent), style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary), textAlign = TextAlign.Center)
            Spacer(Modifier.height(TermioSpacing.md))
            OutlinedTextField(value = code, onValueChange = onCodeChange, label = { Text(stringResource(R.string.device_recovery_code_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTagId("device-recovery-code"))
            Spacer(Modifier.height(TermioSpacing.md))
            // Confirm is enabled only at exactly six characters: "12345" and "1234567" stay
            // disabled and "123456" enables it. No check is made that the characters are digits.
            TermioButton(role = TermioButtonRole.PRIMARY, disabled = code.length != 6, modifier = Modifier.testTagId("device-recovery-confirm"), onClick = onConfirm, content = { Text(stringResource(R.string.device_recovery_confirm)) })
        }
        is RecoveryState.HOLD -> {
            Text(stringResource(R.string.device_recovery_hold), style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary), textAlign = TextAlign.Center, modifier = Modifier.testTagId("device-recovery-hold"))
            Spacer(Modifier.height(TermioSpacing.md))
            TermioButton(role = TermioButtonRole.PRIMARY, modifier = Modifier.testTagId("device-recovery-complete"), onClick = onComplete, content = { Text(stringResource(R.string.device_recovery_complete)) })
        }
        RecoveryState.COMPLETED -> Text(stringResource(R.string.device_recovery_complete_success), style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary))
        RecoveryState.ERROR -> {
            Text(stringResource(R.string.device_recovery_error), style = TermioType.bodySm.copy(color = TermioTokens.statusErr), textAlign = TextAlign.Center)
            Spacer(Modifier.height(TermioSpacing.md))
            // Retry calls onRequest from whichever step failed, so the flow restarts at requesting
            // a new code, while the typed code stays in the caller's state.
            TermioButton(role = TermioButtonRole.PRIMARY, onClick = onRequest, content = { Text(stringResource(R.string.device_recovery_error_retry)) })
        }
    }
}

/**
 * As an exhaustive when expression with no else branch, a new status value stops this from
 * compiling until it gets a title.
 */
private fun titleFor(status: DeviceApprovalStatus): String = when (status) {
    DeviceApprovalStatus.PENDING -> "Approval needed"
    DeviceApprovalStatus.DENIED -> "This device wasn't approved"
    DeviceApprovalStatus.EXPIRED -> "Approval request expired"
    DeviceApprovalStatus.APPROVED -> "Approved"
}

/**
 * Copy shown while an approval request is pending, chosen by who will receive
 * it: a `mac` target needs an approved Termio computer, anything else gets the
 * generic device copy.
 */
fun pendingApprovalMessageRes(target: ApprovalTarget?): Int =
    if (target == ApprovalTarget.MAC) R.string.device_approval_pending_mac
    else R.string.device_approval_pending_device

/**
 * Marked composable only because the READY branch calls stringResource; every other branch returns
 * a fixed English string.
 */
@Composable
private fun messageFor(approval: DeviceApproval): String = when (approval.status) {
    // Readiness is nullable, so the nested when needs its null branch to be exhaustive.
    DeviceApprovalStatus.PENDING -> when (approval.approverReadiness) {
        ApproverReadiness.READY -> stringResource(pendingApprovalMessageRes(approval.approvalTarget))
        ApproverReadiness.DAEMON_CAN_AUTHORIZE_KEY -> "An approved Mac is linked, but it must first authorize its signing key. Open Termio on that Mac, then approve this device."
        ApproverReadiness.RECOVERY_REQUIRED -> "No approved device or linked Mac can approve this request. Account recovery is required before this device can be approved."
        // Readiness unknown: show it without promising any wait duration.
        null -> "We cannot confirm that an approver is available for this request. Do not wait for automatic approval; use an approved device or account recovery."
    }
    // Denied, expired and approved messages do not depend on readiness or target.
    DeviceApprovalStatus.DENIED -> "This request was declined. If this is your device, ask an approved Termio computer to try again later."
    DeviceApprovalStatus.EXPIRED -> "This request is no longer active. Request approval again to get a new fingerprint."
    DeviceApprovalStatus.APPROVED -> "This device is approved."
}

/**
 * Both checks compare with one exact value, so null readiness yields false from each: no spinner,
 * no recovery, only the message.
 */
fun canAutoWaitForApproval(readiness: ApproverReadiness?): Boolean = readiness == ApproverReadiness.READY
fun shouldOfferRecovery(readiness: ApproverReadiness?): Boolean = readiness == ApproverReadiness.RECOVERY_REQUIRED

/**
 * The "try again after …" text for a denied approval that carries a
 * cooldown, or null when there is none in the future.
 */
fun deniedCooldownText(deniedUntilMs: Long?, nowMs: Long): String? {
    // A cooldown equal to now counts as passed; for example, deniedUntil equal to nowMs returns
    // null, and so does a null deniedUntil.
    if (deniedUntilMs == null || deniedUntilMs <= nowMs) return null
    // The time is formatted as 24-hour HH:mm in the default locale and time zone, with no date, so
    // a cooldown ending on a later day shows only its clock time.
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(deniedUntilMs))
    // The sentence is fixed English, not a string resource.
    return "You can request approval again after $time."
}
