/*
 * Renders the phone onboarding flow: a setup checklist driven by observation state, which can be
 * swapped in place for the Mac pairing view. OnboardingScreen owns the showPairing flag and builds
 * an action adapter that turns checklist action keys into a browser launch or the pairing view.
 * ChecklistContent asks the observations which screen applies and routes to either a sign-in pane
 * or a steps pane. StepsPane joins the ordered steps with the visible row states by id and draws
 * each one through SetupStepRow. Instruction copy comes from the contract's localized table,
 * falling back to English and then to the key.
 */
package com.selderel.termio.ui.onboarding

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.generated.SetupChecklistActionAdapter
import com.selderel.termio.generated.SetupChecklistActionKey
import com.selderel.termio.generated.SetupChecklistContract
import com.selderel.termio.generated.SetupChecklistObservation
import com.selderel.termio.generated.perform
import com.selderel.termio.ui.openUrlInBrowser
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioBrandMark
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioTouch
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.pairing.PairMacContent
import com.selderel.termio.ui.pairing.PairToken

@Composable
fun OnboardingScreen(
    observations: AndroidSetupChecklistObservations,
    generateToken: suspend () -> PairToken,
    installerUrl: String,
    onFinish: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pairing replaces the checklist in place; this is transient UI state.
    var showPairing by remember { mutableStateOf(false) }
    // Read during composition so the adapter below can hand it to openUrlInBrowser later, from
    // inside a click callback.
    val context = LocalContext.current
    // The adapter is remembered with installerUrl as its only key, so it is rebuilt only when that
    // URL changes. Assigning showPairing inside it writes through the delegated state, so the
    // remembered object still triggers recomposition.
    val actionAdapter = remember(installerUrl) {
        object : SetupChecklistActionAdapter {
            override fun openMacDownloadOrStatus() {
                openUrlInBrowser(context, installerUrl)
            }

            override fun openPairingCode() {
                showPairing = true
            }

            /**
             * These two actions do nothing when routed through this adapter.
             */
            override fun openAccountSignIn() {}

            override fun openPhoneApproval() {}
        }
    }
    // The sign-out control depends only on this check. Any observation value other than
    // OBSERVEDTRUE hides it, including values that are not yet known.
    val signedInToPhone = observations.phoneAccountValidated == SetupChecklistObservation.OBSERVEDTRUE

    GlassBackground {
        Column(modifier = modifier.fillMaxSize().statusBarsPadding()) {
            // The sign-out row is placed above both the pairing view and the checklist, so it
            // stays visible in either mode.
            if (signedInToPhone) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onSignOut, modifier = Modifier.testTagId("setup-checklist-signout")) {
                        Text(
                            text = stringResource(R.string.setup_checklist_signout),
                            style = TermioType.body.copy(color = TermioTokens.fgSecondary),
                        )
                    }
                }
            }
            // weight(1f) gives the pairing content all the height left below the optional sign-out
            // row. This keeps the back button pinned at the bottom of the column.
            if (showPairing) {
                PairMacContent(
                    generateToken = generateToken,
                    installerUrl = installerUrl,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
                // Clearing the flag only swaps the view back to the checklist. The observations
                // are not touched here.
                TextButton(
                    onClick = { showPairing = false },
                    modifier = Modifier.fillMaxWidth().testTagId("setup-checklist-back"),
                ) {
                    Text(
                        text = stringResource(R.string.setup_checklist_back_to_setup),
                        style = TermioType.body.copy(color = TermioTokens.fgSecondary),
                        modifier = Modifier.padding(vertical = TermioSpacing.md),
                    )
                }
            } else {
                // The checklist also takes the weighted remaining height, matching the space used
                // by the pairing branch.
                ChecklistContent(
                    observations = observations,
                    onAction = { key -> actionAdapter.perform(key) },
                    onFinish = onFinish,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** Translated/default setup-checklist instruction copy for one row or hint. */
@Composable
internal fun setupChecklistCopy(key: String): String {
    // Uses the language of the first configured locale, or "en" when that entry is null.
    val locale = LocalConfiguration.current.locales[0]?.language ?: "en"
    val code = setupChecklistLocaleCode(locale)
    // Maps a locale code to a map from copy key to text. For example, an unknown code uses the
    // English map. A key missing from the chosen map is looked up in English, and if it is missing
    // there too the key string itself is returned. getValue throws if the table has no "en" entry.
    val table = SetupChecklistContract.localizedCopy
    // Falls back to English, then to the key itself.
    return (table[code] ?: table.getValue("en"))[key] ?: table.getValue("en")[key] ?: key
}

@Composable
private fun ChecklistContent(
    observations: AndroidSetupChecklistObservations,
    onAction: (SetupChecklistActionKey) -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Derived the same way as in setupChecklistCopy, so the pane choice and the copy lookups agree
    // on the locale.
    val locale = LocalConfiguration.current.locales[0]?.language ?: "en"
    val localeCode = setupChecklistLocaleCode(locale)
    // The observations decide which screen applies. SignIn gets a single call to action, and Steps
    // carries the ordered list of steps to draw.
    when (val screen = observations.phoneSetupScreen(localeCode)) {
        is PhoneSetupScreen.SignIn ->
            SignInPane(onClick = { onAction(SetupChecklistActionKey.OPENACCOUNTSIGNIN) }, modifier = modifier)

        is PhoneSetupScreen.Steps ->
            StepsPane(
                observations = observations,
                steps = screen.steps,
                localeCode = localeCode,
                onAction = onAction,
                onFinish = onFinish,
                modifier = modifier,
            )
    }
}

/**
 * Signed-out pane: one call to action and a preview.
 */
@Composable
private fun SignInPane(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Preview anchored center-viewport; the single CTA sits in the
    // bottom action zone.
    Column(
        modifier = modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = TermioSpacing.xl)
            .padding(bottom = TermioSpacing.xl)
            .testTagId("setup-signin-screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This inner weighted column takes all the height above the button and centers the preview
        // within it. That pushes the button to the bottom edge.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TermioBrandMark(size = TermioSpacing.huge, cornerRadius = 28.dp)
            Spacer(Modifier.size(TermioSpacing.md))
            Text(
                text = setupChecklistCopy("setup.phone.signed_out.preview"),
                modifier = Modifier.fillMaxWidth().testTagId("setup-signin-preview"),
                style = TermioType.body.copy(color = TermioTokens.fgSecondary),
                textAlign = TextAlign.Center,
            )
        }
        TermioButton(
            role = TermioButtonRole.PRIMARY,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().testTagId("setup-signin-button"),
        ) {
            Text(text = stringResource(R.string.setup_checklist_signin_cta))
        }
    }
}

/** Signed-in pane: the visible setup steps. */
@Composable
private fun StepsPane(
    observations: AndroidSetupChecklistObservations,
    steps: List<PhoneSetupStep>,
    localeCode: String,
    onAction: (SetupChecklistActionKey) -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Row states are indexed by id. associateBy keeps the last row when two rows share an id.
    val rowsById = observations.visibleRows(localeCode).associateBy { it.id }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = TermioSpacing.xl, vertical = TermioSpacing.lg)
            .testTagId("setup-checklist-screen"),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
    ) {
        Text(
            text = stringResource(R.string.onboarding_title),
            style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
        )
        Text(
            text = stringResource(R.string.onboarding_body),
            style = TermioType.body.copy(color = TermioTokens.fgSecondary),
        )
        Spacer(Modifier.size(TermioSpacing.sm))
        // Drawing order follows steps, not rows. A step is drawn only when a visible row with its
        // id exists.
        steps.forEach { step ->
            val row = rowsById[step.id] ?: return@forEach
            // The action key comes from the static contract descriptor rather than from the row
            // state. first throws NoSuchElementException if the contract has no row with this id.
            val descriptor = SetupChecklistContract.rows.first { it.id == step.id }
            SetupStepRow(step = step, row = row, onClick = { onAction(descriptor.actionKey) })
        }
        // The finish button appears only once isComplete reports true. It sits after the rows,
        // inside the scrolling column.
        if (observations.isComplete()) {
            TermioButton(
                role = TermioButtonRole.PRIMARY,
                onClick = onFinish,
                modifier = Modifier.fillMaxWidth().testTagId("setup-checklist-finish"),
            ) {
                Text(text = stringResource(R.string.onboarding_continue_cta))
            }
        }
    }
}

@Composable
private fun SetupStepRow(
    step: PhoneSetupStep,
    row: SetupChecklistRowState,
    onClick: () -> Unit,
) {
    // Dots in the id become dashes, so an id such as "a.b" yields "setup-checklist-row-a-b".
    val rowTag = "setup-checklist-row-" + row.id.replace('.', '-')
    // For CURRENT emphasis and id "a.b", this yields "setup-step-current-a-b". The emphasis tag is
    // attached to the title text, not to the card.
    val emphasisTag = "setup-step-${step.emphasis.name.lowercase()}-" + row.id.replace('.', '-')
    // Only CURRENT gets the expanded card with instructions. Every other emphasis shares the
    // compact row below.
    when (step.emphasis) {
        PhoneSetupEmphasis.CURRENT -> TermioCard(
            variant = TermioCardVariant.STATIC,
            modifier = Modifier.fillMaxWidth().testTagId(rowTag),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                ) {
                    Text(
                        text = row.title,
                        style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                        modifier = Modifier.weight(1f).testTagId(emphasisTag),
                    )
                    // Exactly one of the spinner or the action button is shown: the spinner when
                    // the step waits on the Mac, the button otherwise (see the check further
                    // down).
                    if (step.waitsOnMac) {
                        MacWaitIndicator(
                            modifier = Modifier
                                .size(TermioSpacing.xl)
                                .testTagId("setup-step-waiting-" + row.id.replace('.', '-')),
                        )
                    }
                }
                // The key is built as "setup.<id>.instruction" and resolved with the English and
                // raw-key fallbacks.
                Text(
                    text = setupChecklistCopy("setup." + row.id + ".instruction"),
                    style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                )
                if (!step.waitsOnMac) {
                    TermioButton(
                        role = TermioButtonRole.PRIMARY,
                        onClick = onClick,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The label comes from the row state's string resource, while the click
                        // runs the contract descriptor's action key.
                        Text(text = stringResource(row.actionLabelResId))
                    }
                }
            }
        }

        else -> {
            // Only COMPLETED shows the check icon. Any other non-current emphasis shows a hollow
            // circle.
            val complete = step.emphasis == PhoneSetupEmphasis.COMPLETED
            // Both the card and the inner row enforce the minimum touch-target height, so a short
            // title still yields a full-size row.
            TermioCard(
                variant = TermioCardVariant.STATIC,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = TermioTouch.minTarget)
                    .testTagId(rowTag),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                    modifier = Modifier.fillMaxWidth().heightIn(min = TermioTouch.minTarget),
                ) {
                    Box(modifier = Modifier.size(TermioSpacing.xl), contentAlignment = Alignment.Center) {
                        if (complete) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = stringResource(R.string.a11y_complete),
                                tint = TermioTokens.accent,
                            )
                        } else {
                            Text(
                                text = "○",
                                style = TermioType.headingSm.copy(color = TermioTokens.fgMuted),
                            )
                        }
                    }
                    Text(
                        text = row.title,
                        style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                        modifier = Modifier.testTagId(emphasisTag),
                    )
                }
            }
        }
    }
}

/**
 * Spinning arc shown while the current step waits on the Mac.
 */
@Composable
private fun MacWaitIndicator(modifier: Modifier = Modifier) {
    // The transition runs for as long as the indicator is composed, and no external state drives
    // it.
    val transition = rememberInfiniteTransition(label = "mac-wait")
    // The angle goes from 0 to 360 linearly over 900 ms and restarts. That is a constant 400
    // degrees per second, with no visible jump because 360 and 0 coincide.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(900, easing = LinearEasing)),
        label = "mac-wait-angle",
    )
    val color = TermioTokens.accent
    // The stroke width is a dp token, converted to pixels inside the draw scope, where density is
    // available.
    val stroke = TermioSpacing.xs
    Canvas(modifier = modifier) {
        // The arc sweeps 270 degrees, leaving a 90-degree gap. Rotating the whole drawing about
        // its center is what makes the gap appear to spin.
        withTransform({ rotate(angle, pivot = center) }) {
            drawArc(
                color = color,
                startAngle = 0f,
                sweepAngle = 270f,
                useCenter = false,
                style = Stroke(width = stroke.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}
