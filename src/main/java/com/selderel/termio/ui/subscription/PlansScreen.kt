/*
 * Fetches a plan comparison table for the device language and renders it as a scrollable
 * full-screen page that highlights the user's current tier. PlansScreen owns the load state and a
 * retry counter, runs the suspend loader in a LaunchedEffect, and hands the resulting state down
 * to PlansTableContent. PlansTableContent shows a spinner, a failure card or the loaded table. A
 * loaded table is drawn as one card per scope, one row per feature and one equally weighted cell
 * per tier. A retry press travels back up as an increment of the counter, which restarts the
 * effect.
 */
package com.selderel.termio.ui.subscription

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selderel.termio.R
import com.selderel.termio.model.PlanCell
import com.selderel.termio.model.PlanRow
import com.selderel.termio.model.PlanScope
import com.selderel.termio.model.PlanTable
import com.selderel.termio.model.PlanTier
import com.selderel.termio.model.Tier
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.termioTopBarInsets
import com.selderel.termio.ui.designsystem.TermioType
import java.util.Locale
import java.util.concurrent.CancellationException

/** Language tag used to request the plan table for [locale]. */
internal fun planTableLanguage(locale: Locale): String = locale.toLanguageTag()

/**
 * Full-screen plan comparison page. The table is loaded through [loadPlanTable] for the device
 * language; the close button and back navigation both call [onBack].
 */
@Composable
fun PlansScreen(
    currentTier: Tier,
    loadPlanTable: suspend (String) -> PlanTable,
    onBack: () -> Unit,
    currentTierIdOverride: String? = null,
    trialActive: Boolean = false,
) {
    // Key the table fetch on the device locale so it re-requests per locale.
    val locale = LocalConfiguration.current.locales[0]
    // State is remembered without a locale key, so after a locale change the table loaded for the
    // old locale stays on screen until the new request finishes.
    var state by remember { mutableStateOf<PlansLoadState>(PlansLoadState.Loading) }
    // Retry counter whose only job is to be an effect key: each increment from onRetry cancels
    // nothing else but starts a fresh fetch.
    var attempt by remember { mutableIntStateOf(0) }
    // A change to either key cancels the running fetch coroutine and launches a new one, so at
    // most one request per key pair is live.
    LaunchedEffect(attempt, locale) {
        // A failed re-fetch keeps showing the last-good table; only a cold start shows Loading.
        if (state !is PlansLoadState.Loaded) state = PlansLoadState.Loading
        // State is only replaced once loadPlanTable returns or throws; if the effect is cancelled
        // first, nothing is assigned.
        state = try {
            // The loader receives a BCP 47 tag rather than the Locale itself; for example, a
            // German locale for Germany is sent as "de-DE".
            PlansLoadState.Loaded(loadPlanTable(planTableLanguage(locale)))
        } catch (error: CancellationException) {
            // Coroutine cancellation arrives as this exception; rethrowing it lets the effect stop
            // cleanly instead of falling into the Throwable branch below and writing Failed after
            // the effect was abandoned.
            throw error
        } catch (_: Throwable) {
            // Any other failure keeps an earlier Loaded table if there is one, so Failed only
            // appears when nothing has loaded yet in this composition.
            if (state is PlansLoadState.Loaded) state else PlansLoadState.Failed
        }
    }

    // System back and the close button share onBack, so both paths leave the page the same way.
    BackHandler(onBack = onBack)
    Box(
        modifier = Modifier.fillMaxSize().background(TermioTokens.bgBase).testTagId("plans-page"),
        contentAlignment = Alignment.TopStart,
    ) {
        GlassBackground {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Top bar: the title takes all free width through weight(1f), which pushes the
                // close button to the end of the row.
                Row(
                    modifier = Modifier.termioTopBarInsets().padding(
                        start = TermioSpacing.lg,
                        top = TermioSpacing.sm,
                        end = TermioSpacing.sm,
                    ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.plans_title),
                        style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
                        modifier = Modifier.weight(1f),
                    )
                    TermioButton(TermioButtonRole.GHOST, onClick = onBack, modifier = Modifier.testTagId("plans-close")) {
                        Text(stringResource(R.string.common_close))
                    }
                }
                // Only the area below the top bar scrolls, so the title and close button stay
                // fixed while a long table scrolls.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = TermioSpacing.xl, vertical = TermioSpacing.md),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Without an override, the lowercase tier name identifies the current tier.
                    val currentTierId = currentTierIdOverride ?: currentTier.name.lowercase()
                    // currentTierId is matched against each PlanTier.id further down; an override
                    // lets the caller name a tier id that the lowercased name would not produce,
                    // e.g. a name "PRO" otherwise gives "pro".
                    PlansTableContent(
                        state = state,
                        currentTierId = currentTierId,
                        onRetry = { attempt += 1 },
                        trialActive = trialActive,
                    )
                }
            }
        }
    }
}

/**
 * Stateless renderer of a PlansLoadState: it always draws the subtitle first and then exactly one
 * branch for the state, so it can be driven directly with a fixed state. Retry presses are
 * reported only through onRetry.
 */
@Composable
internal fun PlansTableContent(
    state: PlansLoadState,
    currentTierId: String,
    onRetry: () -> Unit = {},
    trialActive: Boolean = false,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = TermioSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.plans_subtitle),
            style = TermioType.body.copy(color = TermioTokens.fgSecondary),
        )
        // Each state gets its own test tag ("plans-loading", "plans-failed", and "plans-trial" or
        // "plans-scope-<id>" when loaded), which UI tests can use to tell the branches apart.
        when (state) {
            PlansLoadState.Loading -> Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(vertical = TermioSpacing.xxl)
                    .testTagId("plans-loading"),
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(color = TermioTokens.accent)
                Text(
                    text = stringResource(R.string.plans_loading),
                    style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                )
            }
            // Reached only before any table has loaded, because later failures keep the last
            // Loaded state.
            PlansLoadState.Failed -> TermioCard(
                modifier = Modifier.fillMaxWidth().testTagId("plans-failed"),
            ) {
                PlansTableFailedContent(onRetry = onRetry)
            }
            is PlansLoadState.Loaded -> {
                // The trial label follows the caller's trialActive flag and does not depend on the
                // table, so it can appear together with the table's own trial card or without it.
                if (trialActive) {
                    Text(
                        text = stringResource(R.string.settings_pro_trial),
                        style = TermioType.headingSm.copy(color = TermioTokens.accent),
                    )
                }
                // The trial card is drawn only when the table carries trial text; its headline and
                // detail come from the loaded data as they are.
                state.table.trial?.let { trial ->
                    TermioCard(modifier = Modifier.fillMaxWidth().testTagId("plans-trial")) {
                        Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                            Text(
                                text = trial.headline,
                                style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                            )
                            Text(
                                text = trial.detail,
                                style = TermioType.body.copy(color = TermioTokens.fgSecondary),
                            )
                        }
                    }
                }
                // Scopes are drawn in the table's order; a scope without rows draws nothing at all
                // because PlanScopeCard returns early.
                state.table.scopes.forEach { scope ->
                    PlanScopeCard(scope, state.table, currentTierId)
                }
                // The upgrade hint, when present, always comes last, below every scope.
                state.table.upgrade?.let { upgrade ->
                    Text(
                        text = upgrade.how,
                        style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                    )
                }
            }
        }
    }
}

@Composable
private fun PlanScopeCard(scope: PlanScope, table: PlanTable, currentTierId: String) {
    // Rows are selected by scope id, so a row whose scope id matches no scope in the list is never
    // shown.
    val rows = table.rowsInScope(scope.id)
    // Returning before any layout drops both the scope header and its card, so no empty labelled
    // card is shown.
    if (rows.isEmpty()) return
    Column(
        modifier = Modifier.testTagId("plans-scope-${scope.id}"),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // uppercase() is locale-invariant, so the header casing does not follow the device
        // language even though the label text comes from a language-specific table.
        Text(
            text = scope.label.uppercase(),
            style = TermioType.caption.copy(
                color = TermioTokens.fgMuted,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        TermioCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // A divider goes only before the second and later rows: three rows give two
                // dividers and a single row gives none.
                rows.forEachIndexed { index, row ->
                    if (index > 0) {
                        HorizontalDivider(color = TermioTokens.borderSoft)
                    }
                    PlanRowView(row, table.tiers, currentTierId)
                }
            }
        }
    }
}

/**
 * Draws the feature label above one column per tier; the column order comes from the table's tier
 * list, not from the row's cells.
 */
@Composable
private fun PlanRowView(row: PlanRow, tiers: List<PlanTier>, currentTierId: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = row.label,
            style = TermioType.body.copy(
                color = TermioTokens.fgPrimary,
                fontWeight = FontWeight.Medium,
            ),
        )
        // One equally weighted column per tier.
        Row(
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Cells are looked up by tier id; a tier with no entry in row.cells gets a null cell,
            // which shows empty muted text while the column is kept so the columns still line up.
            tiers.forEach { tier ->
                PlanCellView(
                    cell = row.cells[tier.id],
                    tier = tier,
                    isCurrentTier = tier.id == currentTierId,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** Renders the tier name above the cell's text, shown verbatim. */
@Composable
private fun PlanCellView(
    cell: PlanCell?,
    tier: PlanTier,
    isCurrentTier: Boolean,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The current tier's name is marked with the accent colour and semibold weight, so the
        // user can spot their own column in every row.
        Text(
            text = tier.name,
            style = TermioType.caption.copy(
                color = if (isCurrentTier) TermioTokens.accent else TermioTokens.fgMuted,
                fontWeight = if (isCurrentTier) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
        // Colour shows availability and weight shows the current tier: an unavailable or missing
        // cell is muted, and the current tier's cell is semibold whatever its availability.
        Text(
            text = cell?.text.orEmpty(),
            style = TermioType.caption.copy(
                color = if (cell?.isAvailable == true) TermioTokens.fgPrimary else TermioTokens.fgMuted,
                fontWeight = if (isCurrentTier) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}

/** Body of the Failed card: what went wrong and a retry button that calls [onRetry]. */
@Composable
private fun PlansTableFailedContent(onRetry: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.plans_load_failed_title),
            style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
        )
        Text(
            text = stringResource(R.string.plans_load_failed_message),
            style = TermioType.body.copy(color = TermioTokens.fgSecondary),
        )
        // The retry press goes up through onRetry; in PlansScreen this increments the attempt
        // counter, and the last-good or Failed rule above applies again to the new fetch.
        TermioButton(
            TermioButtonRole.SECONDARY,
            onClick = onRetry,
            modifier = Modifier.testTagId("plans-retry"),
        ) {
            Text(stringResource(R.string.plans_try_again))
        }
    }
}
