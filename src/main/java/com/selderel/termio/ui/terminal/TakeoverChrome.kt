/*
 * Turns a takeover model into one of three overlays: a toast, a full takeover dialog, or a compact
 * read-only lock bar. TakeoverChromeOverlay asks takeoverPresentation which case applies and then
 * renders TakeoverDialog or TakeoverLockBar. Both of those use TakeOverButton, which turns a
 * wall-clock deadline into whole remaining seconds through rememberCountdownRemaining. The
 * takeover and keep-watching callbacks pass through unchanged. The only state kept here is the
 * snackbar state and the polled clock value.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.TermioSnackbarHost
import com.selderel.termio.ui.designsystem.rememberTermioSnackbarState
import kotlinx.coroutines.delay

/**
 * The takeover chrome as pure presentation over [TakeoverChromeModel].
 *
 *  - `displaced == null`      → toast only (or nothing).
 *  - `displaced != null` and not dismissed → the full takeover dialog, with
 *    flavor-specific copy and the countdown CTA.
 *  - dismissed                → the compact read-only lock chip.
 *
 * The countdown CTA ticks off the wall clock every 250ms and hands the request
 * straight to the caller.
 */

/** Calculates the dialog/toast presentation from the model's two read-only inputs. */
fun takeoverPresentation(
    flavor: DisplacedFlavor?,
    dialogDismissed: Boolean,
): TakeoverPresentation = when {
    // The null check comes first, so a dismissed flag with no displacement still gives None rather
    // than LockBar.
    flavor == null -> TakeoverPresentation.None
    // Dismissal is only consulted once a flavor is present.
    dialogDismissed -> TakeoverPresentation.LockBar
    else -> TakeoverPresentation.Dialog(flavor)
}

/** Whether the given session mode gives this device control. */
fun modeGrantsControl(mode: String): Boolean =
    mode == "takeover" || mode == "owned"

/**
 * Polling interval for the countdown. Since seconds are rounded up, the shown number changes at
 * most this late after the true boundary.
 */
private const val CountdownTickMs = 250L

/**
 * Returns the whole seconds left until untilMs, rounded up and never negative. A null deadline
 * counts as no cooldown and gives 0.
 */
@Composable
private fun rememberCountdownRemaining(untilMs: Long?): Int {
    // The remembered clock value survives recomposition. Each write to it recomposes whatever read
    // it, which is how the label ticks.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on the deadline, so a new untilMs restarts the loop. The loop runs until
    // this composable leaves composition, including after the deadline has passed and while
    // untilMs is null.
    LaunchedEffect(untilMs) {
        while (true) {
            nowMs.longValue = System.currentTimeMillis()
            delay(CountdownTickMs)
        }
    }
    // A result of 0 is what enables the button in TakeOverButton.
    return if (untilMs == null) 0
    else {
        // Adding 999 before integer division rounds up. For example, 1200 ms gives 2 and 1 ms
        // gives 1, while 0 ms gives 0. Division truncates toward zero, so -2000 ms gives -1, and
        // the clamp turns that into 0.
        val remainingMs = untilMs - nowMs.longValue
        ((remainingMs + 999) / 1000).toInt().coerceAtLeast(0)
    }
}

/**
 * Background and border share the same rounded shape so the outline follows the fill. The 0.92
 * alpha lets content behind the chrome show faintly through.
 */
@Composable
private fun floatingChromeSurface(radius: Dp): Modifier =
    Modifier
        .background(
            color = TermioTokens.bgElevated.copy(alpha = 0.92f),
            shape = RoundedCornerShape(radius),
        )
        .border(
            width = 1.dp,
            color = TermioTokens.borderSoft,
            shape = RoundedCornerShape(radius),
        )

/**
 * The shared takeover CTA: idle it names the action; during cooldown the label
 * carries the remaining seconds and the control is disabled.
 */
@Composable
private fun TakeOverButton(
    untilMs: Long?,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This value is re-read on every clock tick. The button stays disabled while it is above zero.
    val remaining = rememberCountdownRemaining(untilMs)
    Button(
        onClick = onClick,
        enabled = remaining <= 0,
        modifier = modifier.testTag("takeover-btn"),
        colors = ButtonDefaults.buttonColors(
            containerColor = TermioTokens.accent,
            contentColor = TermioTokens.fgInverse,
        ),
    ) {
        // During cooldown the countdown string resource combines the action label with the seconds
        // left, for example the label with 3. At zero the bare label is shown.
        val buttonLabel = if (remaining > 0) {
            stringResource(R.string.term_takeover_countdown, label, remaining)
        } else {
            label
        }
        Text(
            text = buttonLabel,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The full takeover dialog with flavor-specific icon and copy, the takeover
 * CTA and a Keep Watching alternative.
 */
@Composable
fun TakeoverDialog(
    flavor: DisplacedFlavor,
    untilMs: Long?,
    onTakeOver: () -> Unit,
    onKeepWatching: () -> Unit,
) {
    // The scrim fills the whole overlay area, and the card is centered over it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TermioTokens.bgScrim)
            .testTag("takeover-dialog"),
        contentAlignment = Alignment.Center,
    ) {
        // The outer padding comes before widthIn, which keeps a margin from the screen edges. The
        // surface is applied before the inner padding, so the background also covers that inner
        // padding.
        Column(
            modifier = Modifier
                .padding(horizontal = TermioSpacing.xl)
                .widthIn(max = 320.dp)
                .then(floatingChromeSurface(radius = 20.dp))
                .padding(TermioSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(TermioTokens.accent.copy(alpha = 0.18f), CircleShape)
                    .border(1.dp, TermioTokens.accent.copy(alpha = 0.35f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // OPENED_THERE shows the TV icon, and every other flavor shows the schedule icon.
                Icon(
                    imageVector = if (flavor == DisplacedFlavor.OPENED_THERE) Icons.Filled.Tv
                    else Icons.Filled.Schedule,
                    contentDescription = null,
                    tint = TermioTokens.accent,
                )
            }
            // Title and body resource IDs both come from TakeoverCopy keyed by flavor, so the copy
            // changes together with the icon.
            Text(
                text = stringResource(TakeoverCopy.titleRes(flavor)),
                style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(TakeoverCopy.bodyRes(flavor)),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                textAlign = TextAlign.Center,
            )
            // Arguments are positional in the order deadline, label, click handler, modifier.
            // Reordering the parameters of TakeOverButton would silently change their meaning
            // here.
            TakeOverButton(
                untilMs,
                stringResource(R.string.term_take_over_here),
                onTakeOver,
                Modifier.fillMaxWidth(),
            )
            // This only calls the caller's handler. Any dismissal happens when the caller changes
            // the model.
            TextButton(
                onClick = onKeepWatching,
                modifier = Modifier.testTag("takeover-keep-watching"),
            ) {
                Text(stringResource(R.string.term_keep_watching))
            }
        }
    }
}

/**
 * Compact floating read-only indicator shown after the dialog is dismissed.
 * While a takeover is pending it shows a status text instead of the CTA.
 */
@Composable
fun TakeoverLockBar(
    untilMs: Long?,
    onTakeOver: () -> Unit,
    modifier: Modifier = Modifier,
    pending: Boolean = false,
) {
    // A 999 dp corner radius is larger than half the row height, which gives a pill shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.md)
            .then(floatingChromeSurface(radius = 999.dp))
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
            .testTag("takeover-lockbar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .background(TermioTokens.statusWarn.copy(alpha = 0.16f), CircleShape)
                .border(1.dp, TermioTokens.statusWarn.copy(alpha = 0.4f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = TermioTokens.statusWarn,
            )
        }
        Column(
            modifier = Modifier.padding(start = TermioSpacing.sm),
        ) {
            Text(
                text = stringResource(R.string.term_read_only),
                style = TermioType.caption.copy(color = TermioTokens.fgPrimary),
            )
            Text(
                text = stringResource(R.string.term_another_device_control),
                style = TermioType.captionXs.copy(color = TermioTokens.fgSecondary),
            )
        }
        // The weighted spacer pushes the status text or the button to the trailing edge.
        Spacer(Modifier.weight(1f))
        // While pending, the button is not composed at all, so the lock bar offers no second
        // takeover tap until pending clears.
        if (pending) {
            Text(
                text = stringResource(R.string.term_taking_over),
                modifier = Modifier.testTag("takeover-pending"),
                style = TermioType.captionXs.copy(
                    color = TermioTokens.fgSecondary,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        } else {
            // Uses the same deadline as the dialog, so a cooldown started there keeps counting
            // here.
            TakeOverButton(
                untilMs,
                stringResource(R.string.term_take_over),
                onTakeOver,
            )
        }
    }
}

/**
 * The complete overlay: success toast, flavored dialog, countdown CTA, and
 * post-dismissal lock chip.
 */
@Composable
fun TakeoverChromeOverlay(
    model: TakeoverChromeModel,
    untilMs: Long?,
    onTakeOver: () -> Unit,
    onKeepWatching: () -> Unit,
) {
    // The message is resolved here because stringResource can only be called from composition, not
    // inside the effect's coroutine.
    val snackbar = rememberTermioSnackbarState()
    val youHaveControl = stringResource(R.string.term_you_have_control)
    // The effect is keyed on showToast, so the toast is shown when the flag becomes true (or is
    // true on first composition). A false value does nothing.
    LaunchedEffect(model.showToast) {
        if (model.showToast) snackbar.show(youHaveControl)
    }
    when (val presentation = takeoverPresentation(model.displaced, model.dialogDismissed)) {
        TakeoverPresentation.None -> {
            // The host stays composed while the snackbar state still holds a current entry, so a
            // toast already shown keeps rendering after showToast turns false. The Dialog and
            // LockBar branches compose no host.
            if (model.showToast || snackbar.current != null) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    TermioSnackbarHost(
                        state = snackbar,
                        modifier = Modifier.padding(top = TermioSpacing.md),
                    )
                }
            }
        }
        is TakeoverPresentation.Dialog -> TakeoverDialog(
            flavor = presentation.flavor,
            untilMs = untilMs,
            onTakeOver = onTakeOver,
            onKeepWatching = onKeepWatching,
        )
        // The lock bar case dims the content with a light black layer and floats the chip at the
        // top.
        TakeoverPresentation.LockBar -> Box(
            Modifier.fillMaxSize(),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.18f)),
            )
            // The model's pending flag is forwarded to the lock bar only. The dialog receives no
            // pending state.
            TakeoverLockBar(
                untilMs = untilMs,
                onTakeOver = onTakeOver,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = TermioSpacing.md),
                pending = model.pending,
            )
        }
    }
}
