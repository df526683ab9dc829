/*
 * Decides which trial screen an account should see and draws those screens with Compose.
 * trialPresentation turns an entitlement and an optional pending notice into a TrialPresentation
 * value. TrialNoticeScreen, TrialDeviceBlockedScreen and TrialEndedScreen each place their content
 * inside the shared TrialFullScreen layout. A server-sent notice replaces the bundled title and
 * body strings only when its notice name matches the screen being shown. TrialNoticeScreen loads a
 * plan table for the current locale in a coroutine to list Pro-only benefits.
 */
package com.selderel.termio.ui.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.PlanTable
import com.selderel.termio.store.TrialNotice
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.termioTopBarInsets
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Branch order decides ties. An expired trial on the free tier shows ENDED even if this device is
 * outside the plan, and a blocked device wins over an active phase. In an active phase a pending
 * notice overrides the phase: phase "last_day" with notice null gives ACTIVE, but with
 * TrialNotice.TWO_DAYS it gives TWO_DAYS. UPGRADED is reached only when none of the earlier
 * branches match.
 */
fun trialPresentation(value: AccountEntitlement?, notice: TrialNotice?): TrialPresentation = when {
    value == null -> TrialPresentation.NONE
    value.trial.phase == "expired" && value.paidTier == "free" -> TrialPresentation.ENDED
    // Comparing with false means a null thisDevice or a null withinPlan does not block.
    value.thisDevice?.withinPlan == false -> TrialPresentation.BLOCKED
    value.trial.phase == "started" || value.trial.phase == "two_days_left" || value.trial.phase == "last_day" -> when (notice) {
        null -> TrialPresentation.ACTIVE
        TrialNotice.START -> TrialPresentation.START
        TrialNotice.TWO_DAYS -> TrialPresentation.TWO_DAYS
        TrialNotice.LAST_DAY -> TrialPresentation.LAST_DAY
        TrialNotice.ENDED -> TrialPresentation.ENDED
    }
    value.trial.phase == "upgraded" || value.paidTier == "pro" || value.paidTier == "max" -> TrialPresentation.UPGRADED
    else -> TrialPresentation.NONE
}

/**
 * Returns null for null input and for any string Instant.parse rejects. The instant is shifted
 * into the given zone before it is formatted in the locale's LONG date style, so near midnight the
 * shown day can differ from the UTC day.
 */
fun trialEndDate(iso: String?, locale: Locale, zone: ZoneId): String? = iso?.let {
    runCatching { DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).format(Instant.parse(it).atZone(zone)) }.getOrNull()
}

/**
 * Keeps a row's label only when its "free" cell exists and is unavailable and its "pro" cell
 * exists and is available. Rows missing either cell are dropped, and the table's row order is
 * kept.
 */
fun proTrialBenefits(table: PlanTable): List<String> = table.rows.mapNotNull { row ->
    val free = row.cells["free"]
    val pro = row.cells["pro"]
    if (free != null && !free.isAvailable && pro != null && pro.isAvailable) row.label else null
}

@Composable
fun TrialNoticeScreen(
    value: AccountEntitlement,
    notice: TrialNotice,
    loadTable: suspend (String) -> PlanTable,
    onContinue: () -> Unit,
    onUpgrade: () -> Unit,
) {
    val locale = LocalConfiguration.current.locales[0]
    // Keyed on locale, so a locale change starts a new empty list before the effect below reloads
    // it.
    val benefits = remember(locale) { mutableStateOf<List<String>>(emptyList()) }
    LaunchedEffect(locale) {
        // Cancellation is rethrown so that leaving composition or changing locale stops the load
        // instead of being treated as a failure. Any other exception leaves the benefit list
        // empty.
        benefits.value = try { proTrialBenefits(loadTable(locale.toLanguageTag())) } catch (c: CancellationException) { throw c } catch (_: Exception) { emptyList() }
    }
    // For START, a trial whose origin is "existing_phone" gets the backfill title. Missing day
    // counts show as 0, and the tier name falls back from the trial's name to the account's name
    // to the raw tier.
    val fallbackTitle = when (notice) {
        TrialNotice.START -> stringResource(
            if (value.trial.origin == "existing_phone") R.string.trial_backfill_title else R.string.trial_start_title,
            value.trial.days ?: 0,
            value.trial.tierName ?: value.tierName ?: value.tier,
        )
        TrialNotice.TWO_DAYS -> stringResource(R.string.trial_two_days_title, value.trial.daysLeft ?: 0)
        TrialNotice.LAST_DAY -> stringResource(R.string.trial_last_day_title)
        TrialNotice.ENDED -> stringResource(R.string.trial_ended_title)
    }
    // The server notice is used only when its notice equals this screen's wireName; otherwise the
    // bundled strings above apply.
    val live = value.trialNotice?.takeIf { it.notice == notice.wireName }
    TrialFullScreen(live?.title ?: fallbackTitle, "trial-${notice.name.lowercase(Locale.ROOT)}") {
        val body = live?.body
        Text(body ?: stringResource(R.string.trial_active_body), style = TermioType.body.copy(color = TermioTokens.fgSecondary))
        // The no-card line and the benefit bullets appear only with the bundled body, never under
        // a server body. A null cardRequired hides the no-card line.
        if (body == null) {
            if (value.trial.cardRequired == false) Text(stringResource(R.string.trial_no_card), style = TermioType.body.copy(color = TermioTokens.fgSecondary))
            benefits.value.forEach { Text("• $it", style = TermioType.body.copy(color = TermioTokens.fgPrimary)) }
        }
        // The end-date line is left out whenever trialEndDate returns null.
        trialEndDate(value.trial.endsAt, locale, ZoneId.systemDefault())?.let { Text(stringResource(R.string.trial_ends_on, it), style = TermioType.body.copy(color = TermioTokens.fgSecondary)) }
        // An "upgrade" action makes Upgrade the primary button. Otherwise Continue is primary and
        // Upgrade is tagged "trial-plans", so test tags depend on the action, not on the button's
        // position.
        if (value.trialNotice?.action == "upgrade") {
            TermioButton(TermioButtonRole.PRIMARY, modifier = Modifier.fillMaxWidth().testTagId("trial-upgrade"), onClick = onUpgrade) { Text(stringResource(R.string.trial_button_upgrade)) }
            TermioButton(TermioButtonRole.GHOST, modifier = Modifier.fillMaxWidth().testTagId("trial-continue"), onClick = onContinue) { Text(stringResource(R.string.trial_button_continue)) }
        } else {
            TermioButton(TermioButtonRole.PRIMARY, modifier = Modifier.fillMaxWidth().testTagId("trial-continue"), onClick = onContinue) { Text(stringResource(R.string.trial_button_continue)) }
            TermioButton(TermioButtonRole.GHOST, modifier = Modifier.fillMaxWidth().testTagId("trial-plans"), onClick = onUpgrade) { Text(stringResource(R.string.trial_button_upgrade)) }
        }
    }
}

@Composable
fun TrialDeviceBlockedScreen(value: AccountEntitlement, onUpgrade: () -> Unit, onSignOut: () -> Unit) {
    val refusal = value.thisDevice?.refusal
    // The tier name falls back to the refusal's required tier, then to the literal "Pro".
    val tier = value.upgradeTargetName ?: refusal?.requiredTier ?: "Pro"
    TrialFullScreen(stringResource(R.string.trial_device_blocked_title), "trial-device-blocked") {
        Text(stringResource(R.string.trial_device_blocked_body, tier), style = TermioType.body.copy(color = TermioTokens.fgSecondary))
        TermioButton(TermioButtonRole.PRIMARY, modifier = Modifier.fillMaxWidth().testTagId("trial-upgrade"), onClick = onUpgrade) { Text(stringResource(R.string.trial_button_upgrade)) }
        TermioButton(TermioButtonRole.GHOST, modifier = Modifier.fillMaxWidth(), onClick = onSignOut) { Text(stringResource(R.string.entitlement_sign_out)) }
    }
}

@Composable
fun TrialEndedScreen(onUpgrade: () -> Unit, onSignOut: () -> Unit, entitlement: AccountEntitlement? = null) {
    // The entitlement is optional, and its notice is used only when named "ended".
    val notice = entitlement?.trialNotice?.takeIf { it.notice == "ended" }
    TrialFullScreen(notice?.title ?: stringResource(R.string.trial_ended_title), "trial-ended") {
        Text(notice?.body ?: stringResource(R.string.trial_ended_body), style = TermioType.body.copy(color = TermioTokens.fgSecondary))
        TermioButton(TermioButtonRole.PRIMARY, modifier = Modifier.fillMaxWidth().testTagId("trial-upgrade"), onClick = onUpgrade) { Text(stringResource(R.string.trial_button_upgrade)) }
        TermioButton(TermioButtonRole.GHOST, modifier = Modifier.fillMaxWidth().testTagId("trial-signout"), onClick = onSignOut) { Text(stringResource(R.string.entitlement_sign_out)) }
    }
}

@Composable
fun TrialBadge(days: Int?) {
    // Null days draws nothing, and 1 uses the singular string.
    val value = days ?: return
    Text(
        if (value == 1) stringResource(R.string.trial_badge_one) else stringResource(R.string.trial_badge, value),
        style = TermioType.caption.copy(color = TermioTokens.accent),
        modifier = Modifier.testTagId("trial-badge"),
    )
}

/**
 * The column scrolls before insets and padding are applied, so the padding scrolls with the
 * content. Children are centred vertically when they fit on screen, and the tag sits on the column
 * for UI tests.
 */
@Composable
private fun TrialFullScreen(title: String, tag: String, body: @Composable () -> Unit) {
    GlassBackground {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).termioTopBarInsets().padding(TermioSpacing.xl).testTagId(tag),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.md, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(TermioSpacing.xl))
            Text(title, style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary))
            Spacer(Modifier.height(TermioSpacing.lg))
            body()
        }
    }
}
