/*
 * Shows a Mac pairing flow: it fetches a short-lived pairing token, displays it with a live expiry
 * countdown, and polls the server until the code is consumed or expires. PairMacScreen adds a
 * background and back header around PairMacContent, which holds all state in remembered Compose
 * state. The suspend `generate` helper is the single entry point for fetching a token. Two
 * LaunchedEffects keyed on the token (a one-second clock and a 2.5-second status poll) restart
 * whenever a new token object arrives. An optional QR-scan path claims a scanned token instead,
 * and its outcome goes to the shared `error` and `info` lines at the bottom.
 */
package com.selderel.termio.ui.pairing

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.settings.SettingsHeader
import com.selderel.termio.ui.subscription.LocalPaywallPresenter
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Test tag applied to the scrolling content column of PairMacContent, so tests can find the block
 * whether it is hosted alone or inside PairMacScreen.
 */
const val PAIR_MAC_CONTENT_TEST_TAG = "pairmac-content"

/**
 * Full standalone screen — wraps [PairMacContent] with its own [GlassBackground] and
 * back-button settings header.
 *
 * Dependencies are plain lambdas.
 */
@Composable
fun PairMacScreen(
    generateToken: suspend () -> PairToken,
    installerUrl: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    claimQrToken: (suspend (String) -> Result<Boolean>)? = null,
    checkTokenStatus: (suspend (String) -> String?)? = null,
) {
    // The caller's modifier goes on this Column, while the embedded content always gets its own
    // fillMaxWidth modifier.
    GlassBackground {
        Column(
            modifier = modifier.fillMaxSize().testTagId("pairmac-screen"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsHeader(title = stringResource(R.string.pair_a_mac), onBack = onBack)
            // The optional scan and status lambdas are forwarded unchanged, so passing null here
            // hides the scan button and the waiting line in the content as well.
            PairMacContent(
                generateToken = generateToken,
                installerUrl = installerUrl,
                modifier = Modifier.fillMaxWidth(),
                claimQrToken = claimQrToken,
                checkTokenStatus = checkTokenStatus,
            )
        }
    }
}

/**
 * The core QR / token / QR-scan content block. [PairMacScreen] wraps this
 * with its own background + header for standalone use.
 */
@Composable
fun PairMacContent(
    generateToken: suspend () -> PairToken,
    installerUrl: String,
    modifier: Modifier = Modifier,
    claimQrToken: (suspend (String) -> Result<Boolean>)? = null,
    checkTokenStatus: (suspend (String) -> String?)? = null,
) {
    // All state below is owned by this composable and survives recomposition through `remember`.
    // Leaving the composition discards it, and the next entry fetches a fresh token.
    val clipboard = LocalClipboardManager.current
    val presenter = LocalPaywallPresenter.current
    val scope = rememberCoroutineScope()
    // Null means no code is on screen, either before the first fetch succeeds, after a failed
    // fetch, or after Cancel.
    var token by remember { mutableStateOf<PairToken?>(null) }
    var generating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }
    // Wall-clock millis used for every countdown calculation. It starts at 0, but it is always set
    // before a token becomes visible, so the 0 is never used for a countdown.
    var now by remember { mutableLongStateOf(0L) }
    // True only while a scanned QR token is being claimed. It blocks a second claim and shows the
    // pairing spinner.
    var pairing by remember { mutableStateOf(false) }
    // Last non-null string returned by checkTokenStatus. Only "consumed" changes behaviour: it
    // ends the poll and hides the waiting line.
    var pollStatus by remember { mutableStateOf<String?>(null) }
    // Set when the user explicitly cancels. A cancelled session stops BOTH the client-side
    // expiry countdown AND the server poll below.
    var cancelled by remember { mutableStateOf(false) }

    // Shared by the initial effect and the Restart, Regenerate and Retry buttons. It runs on the
    // caller's coroutine, so a button press launches it in `scope`.
    suspend fun generate() {
        // Re-entrancy guard: a tap while a request is in flight is ignored instead of starting a
        // second fetch.
        if (generating) return
        generating = true
        error = null
        info = null
        copied = false
        pollStatus = null
        // regenerating brings the session out of the cancelled state.
        cancelled = false
        // On success the previous token stays visible until this assignment replaces it. Because
        // the new object is a new effect key, both effects restart for it.
        runCatching { generateToken() }
            .onSuccess {
                token = it
                // Refreshing `now` together with the token means the first frame shows the new
                // code's true remaining time, not a value left over from the old ticker.
                now = System.currentTimeMillis()
            }
            .onFailure {
                // The paywall presenter gets the first chance at the failure. The inline error is
                // set only when it returns false, so a presented paywall is not doubled by an
                // error line.
                if (!presenter.presentIfNeeded(it)) {
                    error = pairTokenGenerationErrorCopy(it)
                }
            }
        // Reset after both outcomes. With `token` still null, this moves the UI from the spinner
        // branch to the Retry branch.
        generating = false
    }

    // Initial generation
    LaunchedEffect(Unit) { generate() }

    // Countdown ticker.
    // Keyed on the token's identity so regenerating a fresh code cancels and re-enters
    // this effect and starts a brand-new ticker.
    val tok = token
    // Reads the `token` state itself on each pass rather than the captured `tok`. Clearing the
    // token on Cancel ends the loop even before the effect restarts.
    LaunchedEffect(tok) {
        while (token != null) {
            now = System.currentTimeMillis()
            // One-second cadence: the countdown text and the bar advance once per second.
            delay(1_000)
            // Expiry is purely visual here; the user regenerates manually via the button below.
        }
    }

    // Server poll: once a code is displayed, check whether it was consumed. Cancels on
    // regenerate because this effect is keyed on the token identity — same pattern as the
    // countdown ticker above. Also cancels when the session is explicitly cancelled, and only
    // runs while the code is unexpired.
    val tokenForPoll = token
    // Keyed on `cancelled` as well, so pressing Cancel restarts this effect. The restarted effect
    // then returns at one of the guards below.
    LaunchedEffect(tokenForPoll, cancelled) {
        val t = token ?: return@LaunchedEffect
        // With no checker supplied the poll never runs, and the waiting line below is hidden for
        // the same reason.
        val checker = checkTokenStatus ?: return@LaunchedEffect
        if (cancelled) return@LaunchedEffect
        while (true) {
            // Expiry is checked before each wait, so one request can still go out up to 2.5 s
            // after the code expires.
            if (PairCountdown.isExpired(System.currentTimeMillis(), t.expiresAtMs)) break
            delay(2_500)
            // A thrown error or a null status is ignored, and polling goes on at the next interval
            // instead of stopping.
            val status = runCatching { checker(t.token) }.getOrNull() ?: continue
            pollStatus = status
            // "consumed" is terminal: the poll stops, and pollStatus keeps the value so the
            // waiting line stays hidden.
            if (status == "consumed") break
        }
    }

    // Re-encoded only when installerUrl changes. A null result leads to the blank placeholder box
    // drawn further down.
    val qrBitmap: Bitmap? = remember(installerUrl) { QrEncoder.bitmap(installerUrl, 512) }

    // Scrollable because the code card, installer card and step list together can be taller than
    // the screen.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(TermioSpacing.xl)
            .testTagId(PAIR_MAC_CONTENT_TEST_TAG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.xl),
    ) {
        // Icon
        Box(
            modifier = Modifier
                .size(76.dp)
                .background(TermioTokens.fgMuted.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text("🖥️", fontSize = 34.sp) }

        // The heading takes headingMd's lineHeight as its font size, so its size follows that
        // token.
        Text(
            stringResource(R.string.pair_connect_mac),
            style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary, fontSize = TermioType.headingMd.lineHeight),
        )
        Text(
            stringResource(R.string.pair_open_mac_app),
            style = TermioType.body.copy(color = TermioTokens.fgSecondary),
            textAlign = TextAlign.Center,
        )

        // QR SCAN button
        if (claimQrToken != null) {
            // Shown only when the host supplies claimQrToken. Scans that arrive while a claim is
            // running are dropped by the `pairing` check.
            com.selderel.termio.ui.pairing.QrScanButton(
                onTokenScanned = { scanned ->
                    if (!pairing) {
                        scope.launch {
                            // Clearing both messages first means only this claim's outcome is
                            // shown.
                            pairing = true; error = null; info = null
                            // getOrThrow turns a failed Result into an exception, so a failed
                            // Result and a thrown exception both land in onFailure. A successful
                            // Boolean lands in onSuccess: true sets info, false sets error.
                            runCatching { claimQrToken(scanned).getOrThrow() }
                                .onSuccess { ok ->
                                    if (ok) info = "Mac paired — refreshing…" else error = "Couldn't pair from that code."
                                }
                                .onFailure { t ->
                                    if (!presenter.presentIfNeeded(t)) {
                                        error = pairTokenGenerationErrorCopy(t)
                                    }
                                }
                            // Cleared after both outcomes, which hides the spinner and accepts the
                            // next scan.
                            pairing = false
                        }
                    }
                },
            )
            if (pairing) {
                CircularProgressIndicator(color = TermioTokens.accent)
                Text(stringResource(R.string.pair_pairing), style = TermioType.bodySm.copy(color = TermioTokens.fgMuted))
            }
        }

        when {
            // Checked first, so a cancelled session shows only Restart. `token` is already null
            // here, and Restart's generate call resets `cancelled`.
            cancelled -> {
                // Explicitly cancelled — client-side expiry countdown and server poll have
                // both stopped. Offer a single clean way back in.
                Text(
                    stringResource(R.string.pair_cancelled),
                    style = TermioType.bodySm.copy(color = TermioTokens.fgMuted),
                )
                TermioButton(
                    role = TermioButtonRole.PRIMARY,
                    onClick = { scope.launch { generate() } },
                    modifier = Modifier.fillMaxWidth().testTagId("pairmac-restart"),
                ) { Text(stringResource(R.string.pair_restart)) }
            }
            // The spinner appears only when no code exists yet. A regenerate with a code already
            // visible keeps the old card until the new token arrives.
            generating && token == null -> {
                Spacer(modifier = Modifier.height(TermioSpacing.xl))
                CircularProgressIndicator(color = TermioTokens.accent)
                Text(stringResource(R.string.pair_generating_token), style = TermioType.bodySm.copy(color = TermioTokens.fgMuted))
            }
            token != null -> {
                // `token` is a delegated state property, so it cannot be smart-cast. Reading it
                // once into `t` also keeps every line in this branch on the same token.
                val t = token!!
                val expired = PairCountdown.isExpired(now, t.expiresAtMs)
                // The result is converted to Float because fillMaxWidth takes a Float width
                // fraction.
                val fraction = PairCountdown.fraction(now, t.expiresAtMs, 600_000L).toFloat()
                // The remaining fraction drives a colored progress bar so the user sees how
                // long the code is valid. Color shifts as it runs low (green → amber → red).
                val barColor = when {
                    fraction > 0.4f -> TermioTokens.statusOk
                    fraction > 0.15f -> TermioTokens.statusWarn
                    else -> TermioTokens.statusErr
                }

                // Code + copy button
                TermioCard(variant = TermioCardVariant.STATIC) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            stringResource(R.string.pair_code_label),
                            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // formatShortCode changes only the displayed text. The copy button
                            // below copies the raw `t.token`.
                            Text(
                                text = PairCountdown.formatShortCode(t.token),
                                modifier = Modifier.weight(1f).testTagId("pairmac-token"),
                                style = TermioType.mono.copy(color = TermioTokens.fgPrimary, fontSize = 28.sp),
                            )
                            Spacer(Modifier.width(TermioSpacing.sm))
                            // Each tap launches its own 1.4 s reset of `copied`, so the label goes
                            // back to "copy" 1.4 s after a tap.
                            TextButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(t.token))
                                    copied = true
                                    scope.launch { kotlinx.coroutines.delay(1_400); copied = false }
                                },
                                modifier = Modifier.testTagId("pairmac-copy"),
                            ) {
                                Text(if (copied) stringResource(R.string.copied) else stringResource(R.string.copy), color = TermioTokens.statusOk)
                            }
                        }
                        // Countdown bar: remaining fraction, colored by urgency.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .background(TermioTokens.borderSoft, RoundedCornerShape(TermioRadius.sm)),
                        ) {
                            // The inner bar's width is `fraction` of the track, so at a fraction
                            // of 0 it has no width and only the soft track shows.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(fraction)
                                    .height(6.dp)
                                    .background(barColor, RoundedCornerShape(TermioRadius.sm)),
                            )
                        }
                        // Uses the same `now` and expiry as the bar, so the text and the bar move
                        // together on each tick.
                        Text(
                            text = PairCountdown.remainingText(now, t.expiresAtMs),
                            style = TermioType.caption.copy(color = barColor),
                            modifier = Modifier.testTagId("pairmac-countdown"),
                        )
                        Text(
                            stringResource(R.string.sweep_type_this_code_in_the_pair_with_code_dialog_on_you),
                            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // Status line: invalid-code error on expiry, or a live
                // "waiting for your Mac" indicator while the code is still claimable.
                // The waiting line is only shown when the host passed a status checker.
                if (expired) {
                    // Takes precedence over the waiting line. Once expired, only a new code clears
                    // it, because nothing regenerates automatically.
                    Text(
                        text = stringResource(R.string.pair_invalid_code),
                        style = TermioType.bodySm.copy(color = TermioTokens.statusErr),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.testTagId("pairmac-failed"),
                    )
                } else if (checkTokenStatus != null && pollStatus != "consumed") {
                    Text(
                        text = stringResource(R.string.pair_waiting_mac),
                        style = TermioType.bodySm.copy(color = TermioTokens.fgMuted),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.testTagId("pairmac-waiting"),
                    )
                }

                // Installer panel — install section with steps
                TermioCard(variant = TermioCardVariant.STATIC) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                    ) {
                        // Header row: install label + copy link button
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                stringResource(R.string.pair_install_on_mac),
                                style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                                modifier = Modifier.weight(1f),
                            )
                            TextButton(
                                onClick = { clipboard.setText(AnnotatedString(installerUrl)) },
                                modifier = Modifier.testTagId("pairmac-copylink"),
                            ) { Text(stringResource(R.string.pair_copy_link), color = TermioTokens.statusOk) }
                        }
                        // The 160 dp white backing with padding gives the QR image a light margin.
                        // The placeholder below uses the same size, so the layout does not shift.
                        if (qrBitmap != null) {
                            Image(
                                bitmap = qrBitmap.asImageBitmap(),
                                contentDescription = stringResource(R.string.pair_installer_qr),
                                modifier = Modifier
                                    .size(160.dp)
                                    .background(Color.White, RoundedCornerShape(TermioRadius.sm))
                                    .padding(TermioSpacing.sm)
                                    .testTagId("pairmac-qr"),
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(160.dp)
                                    .background(TermioTokens.bgSunken, RoundedCornerShape(TermioRadius.sm)),
                            )
                        }
                        Text(
                            stringResource(R.string.pair_installer_help),
                            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                            textAlign = TextAlign.Center,
                        )
                        // Step-by-step install guide
                        StepRow("1", "Scan QR on your Mac → download TermioStatus.dmg → open it and drag to Applications")
                        StepRow("2", "Open Termio from the menu bar → choose \"Pair with Code…\"")
                        StepRow("3", "Type the 8-character code shown above — your Mac appears here once connected")
                    }
                }

                // Action buttons
                TermioButton(
                    role = TermioButtonRole.GHOST,
                    onClick = { scope.launch { generate() } },
                    modifier = Modifier.fillMaxWidth().testTagId("pairmac-regenerate"),
                ) { Text(stringResource(R.string.new_pairing_code)) }

                // Only clears state and makes no server call. The Restart button then appears
                // because the `cancelled` branch is checked first.
                TextButton(onClick = {
                    // Setting `cancelled` makes the poll bail out explicitly; clearing `token`
                    // hides the code and stops the countdown ticker.
                    cancelled = true
                    token = null
                }, modifier = Modifier.testTagId("pairmac-cancel")) { Text(stringResource(R.string.cancel)) }
            }
            // No code and no request in flight, so the last request failed. Offer a way to try again.
            else -> {
                TermioButton(
                    role = TermioButtonRole.PRIMARY,
                    onClick = { scope.launch { generate() } },
                    modifier = Modifier.fillMaxWidth().testTagId("pairmac-retry"),
                ) { Text(stringResource(R.string.new_pairing_code)) }
            }
        }

        // Both lines can show at once only if they are set by different paths. generate and the
        // scan handler each clear both before they start.
        error?.let {
            Text(it, style = TermioType.bodySm.copy(color = TermioTokens.statusErr), textAlign = TextAlign.Center)
        }
        info?.let {
            Text(it, style = TermioType.bodySm.copy(color = TermioTokens.statusOk), textAlign = TextAlign.Center)
        }
    }
}

/** Small numbered step row used in the pairing instructions panel. */
@Composable
fun StepRow(number: String, text: String) {
    // Top alignment keeps the number badge on the first line when the step text wraps to several
    // lines.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
    ) {
        // A fixed 20 dp circle, so the badge size does not change with the step text.
        Box(
            modifier = Modifier
                .size(20.dp)
                .background(TermioTokens.accentSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(number, style = TermioType.caption.copy(color = TermioTokens.accent))
        }
        Text(
            text,
            style = TermioType.bodySm.copy(color = TermioTokens.fgPrimary),
            modifier = Modifier.weight(1f),
        )
    }
}
