/*
 * Builds a scrollable task-creation form in Compose that reports the finished fields through a
 * caller callback instead of creating anything itself. NewTaskForm owns all form state in
 * remembered Compose state and hands values and change lambdas down to stateless children: team
 * cards, the collapsible tag section, priority segments and field labels. On first composition it
 * loads the tag pool from the optional RelayApi, uses TagRoutingClient.fallback when that yields
 * nothing, and keeps the tag selection matched to suggestTags over the title until the user taps a
 * chip. Submit is enabled only with a non-blank title, a chosen team and no request in flight.
 */
package com.selderel.termio.ui.board

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.SubdirectoryArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.RoutingAgentKind
import com.selderel.termio.model.TagPoolEntry
import com.selderel.termio.model.TagResolutionPreview
import com.selderel.termio.model.TagRoutingClient
import com.selderel.termio.model.suggestTags
import com.selderel.termio.network.RelayApi
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/**
 * Team-centric quick-create form for the Board sheet: title, team row (or an
 * empty state), optional tags, high-priority toggle and submit.
 */
@Deprecated(message = "2026-09-30: manual Board task creation was retired; agents still create tasks.")
@Composable
fun NewTaskForm(
    teams: List<AgentTeamOption>,
    busy: Boolean,
    api: RelayApi? = null,
    onSubmit: (title: String, team: String, priority: String?, tags: List<String>) -> Unit,
) {
    // Holds the raw text as typed, including surrounding spaces; trimming happens only when the
    // submit callback is built.
    var title by remember { mutableStateOf("") }
    // Keyed on `teams`, so a new team list (by equality) resets the choice to its first entry; an
    // empty list gives null, which keeps canSubmit false.
    var team by remember(teams) { mutableStateOf(teams.firstOrNull()?.name) }
    // False means the Normal segment is selected and the submitted priority is null; true submits
    // "high".
    var urgent by remember { mutableStateOf(false) }
    // Tag-chip step (collapsed by default). The pool is fetched when the form
    // appears; selected keys are submitted on create.
    var tagPool by remember { mutableStateOf<List<TagPoolEntry>>(emptyList()) }
    // Starts true so the built-in-tags caption stays hidden while the fetch is still running, and
    // only appears once the load finds no real pool.
    var tagPoolAvailable by remember { mutableStateOf(true) }
    // Holds TagPoolEntry keys, not labels; this list is submitted as-is and also feeds the
    // destination preview and chip selection.
    var selectedTags by remember { mutableStateOf<List<String>>(emptyList()) }
    // Only controls whether chips are composed; collapsing keeps selectedTags intact because the
    // selection lives here, not in TagsRow.
    var tagsExpanded by remember { mutableStateOf(false) }

    // Suggested tags come from suggestTags(title, pool). `tagsTouched` means the
    // user hand-picked or hand-deselected a tag — from then on typing stops
    // auto-updating the selection.
    var tagsTouched by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once when the form enters composition and is not repeated
    // on recomposition; a different `api` passed later is not picked up.
    LaunchedEffect(Unit) {
        // A null api skips the call through `?.`, and a thrown exception becomes null through
        // runCatching; both cases fall through to the fallback pool on the next line.
        val pool = runCatching { api?.getTagPool() }.getOrNull()
        tagPool = pool?.entries ?: TagRoutingClient.fallback
        // A built-in fallback pool also counts as unavailable.
        tagPoolAvailable = pool != null && !pool.isFallback
        // If the user typed before the pool arrived, suggest now (untouched only).
        if (!tagsTouched) selectedTags = suggestTags(title, tagPool)
    }
    // Re-suggest on every title edit until the user touches the chips.
    LaunchedEffect(title) {
        // On first composition this also runs with the still-empty pool; the pool-loading effect
        // above then repeats the suggestion once entries exist, so an early title is not left
        // unmatched.
        if (!tagsTouched) selectedTags = suggestTags(title, tagPool)
    }
    // The lambda reads the delegated state of selectedTags and tagPool, so the preview recomputes
    // when either changes even though remember has no keys.
    val preview by remember { derivedStateOf { TagRoutingClient.previewResolution(selectedTags, tagPool) } }

    // For example, a title of "   " fails isNotBlank and keeps the button disabled even with a
    // team chosen.
    val canSubmit = title.isNotBlank() && team != null && !busy

    // Vertical scrolling lets the whole form stay reachable when the container is shorter than its
    // content, for example with the tag list expanded.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        // Task
        FieldLabel(stringResource(R.string.task_field_task))
        // Each edit writes `title`, which restarts the LaunchedEffect keyed on it and can replace
        // the tag selection while tagsTouched is false.
        TextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .testTagId("new-task-title-field"),
            textStyle = TermioType.body.copy(color = TermioTokens.fgPrimary),
            placeholder = { Text(stringResource(R.string.task_placeholder), color = TermioTokens.fgMuted) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
            shape = RoundedCornerShape(TermioRadius.md),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = TermioTokens.bgSunken,
                unfocusedContainerColor = TermioTokens.bgSunken,
                cursorColor = TermioTokens.accent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        Spacer(Modifier.height(TermioSpacing.lg))

        // Assign to
        FieldLabel(stringResource(R.string.task_field_assign_to), required = true)
        // With no teams, this caption replaces the row; `team` is then null, so submit remains
        // disabled.
        if (teams.isEmpty()) {
            Text(
                stringResource(R.string.task_no_teams),
                style = TermioType.caption,
                color = TermioTokens.fgMuted,
                modifier = Modifier.padding(vertical = TermioSpacing.sm),
            )
        } else {
            // Horizontal scrolling lets any number of fixed-width 124dp cards fit in one line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection compares names, so two options sharing a name would both show as
                // selected, and tapping either stores that shared name.
                teams.forEach { entry ->
                    TeamCard(
                        entry = entry,
                        selected = entry.name == team,
                        onClick = { team = entry.name },
                    )
                }
            }
        }
        Spacer(Modifier.height(TermioSpacing.lg))

        // Optional tags. Editing the title auto-suggests matching tags; tapping
        // a chip toggles the selection and stops further auto-suggestions.
        // `preview` shows the derived destination.
        if (!tagPoolAvailable) {
            // Shown when the api was null, the call failed, or the server pool reported itself as
            // a fallback; the chips below still render from whatever pool is held.
            Text(
                stringResource(R.string.task_builtin_tags),
                style = TermioType.caption,
                color = TermioTokens.fgMuted,
            )
        }
        // TagsRow holds no state; expansion, selection and the touched flag all change only
        // through the lambdas passed here.
        TagsRow(
            tagPool = tagPool,
            selectedTags = selectedTags,
            expanded = tagsExpanded,
            preview = preview,
            onToggleExpanded = { tagsExpanded = !tagsExpanded },
            onTagToggle = { key ->
                tagsTouched = true
                selectedTags = if (key in selectedTags) {
                    // Toggling keeps tap order: with ["review"] selected, tapping "image" gives
                    // ["review", "image"], and tapping "review" then gives ["image"].
                    selectedTags - key
                } else {
                    selectedTags + key
                }
            },
        )
        Spacer(Modifier.height(TermioSpacing.lg))

        // Priority
        FieldLabel(stringResource(R.string.task_field_priority), optional = true)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Positional arguments: no icon, and selected is the inverse of `urgent`, so exactly
            // one of the two segments is highlighted.
            PrioritySeg(stringResource(R.string.priority_normal), null, !urgent, Modifier.weight(1f)) {
                urgent = false
            }
            // Tapping an already selected segment sets the same value again, so the pair acts as a
            // two-way switch, not a toggle.
            PrioritySeg(
                text = stringResource(R.string.priority_high),
                icon = Icons.Filled.Flag,
                selected = urgent,
                modifier = Modifier.weight(1f),
            ) { urgent = true }
        }
        Spacer(Modifier.height(TermioSpacing.xl))

        // `team!!` relies on `team` being non-null whenever canSubmit is true, and `disabled` is
        // derived from canSubmit. The callback gets the trimmed title, for example " Fix login "
        // becomes "Fix login".
        TermioButton(
            role = TermioButtonRole.PRIMARY,
            loading = busy,
            disabled = !canSubmit,
            onClick = { onSubmit(title.trim(), team!!, if (urgent) "high" else null, selectedTags) },
            modifier = Modifier
                .fillMaxWidth()
                .testTagId("new-task-submit-btn"),
        ) { Text(stringResource(R.string.task_create_and_assign)) }
    }
}

/**
 * Team option card for the new-task team row: a 1.5dp accent border when
 * selected and a 1dp soft border otherwise. The name is the first-read element,
 * with the agent count as a secondary line; a small dot shows `hasActivity`
 * (muted when idle).
 */
@Composable
private fun TeamCard(entry: AgentTeamOption, selected: Boolean, onClick: () -> Unit) {
    // The one shape is shared by clip and border so the outline follows the same rounded corners
    // as the clipped fill.
    val shape = RoundedCornerShape(TermioRadius.md)
    // Modifier order matters: clip precedes background so the fill is rounded, and clickable
    // precedes padding so the padded area is tappable too.
    Column(
        modifier = Modifier
            .width(124.dp)
            .clip(shape)
            .background(if (selected) TermioTokens.accent.copy(alpha = 0.12f) else TermioTokens.bgElevated)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) TermioTokens.accent else TermioTokens.borderSoft, shape)
            .clickable(onClick = onClick)
            .padding(TermioSpacing.md)
            .testTagId("new-task-team-${entry.name}"),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 7dp activity dot: statusOk colour when hasActivity is true, muted otherwise.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (entry.hasActivity) TermioTokens.statusOk else TermioTokens.fgMuted),
            )
            Spacer(Modifier.width(TermioSpacing.xs))
            // weight(1f) gives the name only the width left in the 124dp card, so a long name
            // ellipsizes on one line instead of pushing the check icon out.
            Text(
                entry.name,
                modifier = Modifier.weight(1f),
                style = TermioType.headingSm,
                color = TermioTokens.fgPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The check mark adds a second cue besides the border and fill, so selection is not
            // shown by colour alone.
            if (selected) {
                Spacer(Modifier.width(TermioSpacing.xs))
                Icon(Icons.Filled.Check, null, Modifier.size(TermioIcon.sm), TermioTokens.accent)
            }
        }
        Spacer(Modifier.height(TermioSpacing.xs))
        // agentCount is passed twice: first to choose the plural form, then as the format
        // argument, so 1 and 3 pick different strings.
        Text(
            pluralStringResource(R.plurals.team_agent_count, entry.agentCount, entry.agentCount),
            style = TermioType.caption,
            color = TermioTokens.fgSecondary,
        )
    }
}

/**
 * Collapsible tag section. The header shows the field label, the resolved
 * destination and a chevron; expanded, it lists one tappable TagChip per pool
 * entry in pool order, and the section animates its height.
 */
@Composable
private fun TagsRow(
    tagPool: List<TagPoolEntry>,
    selectedTags: List<String>,
    expanded: Boolean,
    preview: TagResolutionPreview,
    onToggleExpanded: () -> Unit,
    onTagToggle: (String) -> Unit,
) {
    // animateContentSize animates the height change when the chip row appears or disappears on
    // toggle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header row: field label, destination label and an expand/collapse
        // chevron. Tapping the header toggles the tag list.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggleExpanded)
                .testTagId("new-task-tags-toggle"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FieldLabel(stringResource(R.string.task_field_tags), optional = true)
            // The weighted spacer takes all free width, pushing the destination label and chevron
            // to the right edge.
            Spacer(Modifier.weight(1f))
            // The destination stays in the header, so the routing result is visible even while the
            // chip list is collapsed.
            DestinationLabel(preview)
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(TermioIcon.sm),
                tint = TermioTokens.fgMuted,
            )
        }

        // Chips are composed only while expanded; collapsed, nothing below the header is laid out.
        if (expanded) {
            // One tappable TagChip per pool entry, in `tagPool` order.
            Spacer(Modifier.height(TermioSpacing.sm))
            // Reached only when the loaded or fallback list has no entries.
            if (tagPool.isEmpty()) {
                Text(
                    stringResource(R.string.task_no_tags),
                    style = TermioType.caption,
                    color = TermioTokens.fgSecondary,
                    modifier = Modifier.padding(vertical = TermioSpacing.sm),
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip's selected state is a membership check of its key in selectedTags,
                    // and tapping it reports that key to the parent for toggling.
                    tagPool.forEach { entry ->
                        TagChip(
                            entry = entry,
                            selected = entry.key in selectedTags,
                            onClick = { onTagToggle(entry.key) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Destination label for the tag preview: an accent arrow with the resolved
 * agent kind (via RoutingAgentKind.from), or a muted fallback arrow with the
 * default-routing copy.
 */
@Composable
private fun DestinationLabel(preview: TagResolutionPreview) {
    // The single isFallback flag drives the icon, its tint, the text and the text colour together.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Fallback routing gets the down-right arrow in muted colour; a resolved kind gets the
        // forward arrow in accent colour.
        Icon(
            imageVector = if (preview.isFallback) Icons.Filled.SubdirectoryArrowRight else Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(TermioIcon.sm),
            tint = if (preview.isFallback) TermioTokens.fgMuted else TermioTokens.accent,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = if (preview.isFallback) {
                stringResource(R.string.routing_default)
            } else {
                // A kind that RoutingAgentKind.from maps shows its label; a kind with no match,
                // say "abc", shows "ABC"; a null agentKind shows an em dash.
                preview.agentKind?.let { RoutingAgentKind.from(it)?.label ?: it.uppercase() } ?: "—"
            },
            style = TermioType.caption,
            color = if (preview.isFallback) TermioTokens.fgMuted else TermioTokens.accent,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.testTagId("new-task-tags-destination"),
        )
    }
}

/**
 * Tappable tag card for the tag list. Selected tags get a light accent fill and
 * a 1.5dp accent border (as in TeamCard); unselected ones use the elevated fill
 * and a 1dp soft border.
 */
@Composable
private fun TagChip(entry: TagPoolEntry, selected: Boolean, onClick: () -> Unit) {
    // Built-in tags use localized copy; others show the pool's own text.
    val label = when (entry.key) {
        "image" -> stringResource(R.string.tag_image_label)
        "review" -> stringResource(R.string.tag_review_label)
        "quick-fix" -> stringResource(R.string.tag_quick_fix_label)
        else -> entry.label
    }
    // Same three built-in keys as the label above, so a built-in tag gets localized label and
    // definition together; other keys use both texts from the pool entry.
    val definition = when (entry.key) {
        "image" -> stringResource(R.string.tag_image_definition)
        "review" -> stringResource(R.string.tag_review_definition)
        "quick-fix" -> stringResource(R.string.tag_quick_fix_definition)
        else -> entry.definition
    }
    // Same modifier order as TeamCard: clip before background and border, clickable before
    // padding, with a wider 156dp fixed width for the definition text.
    Column(
        modifier = Modifier
            .width(156.dp)
            .clip(RoundedCornerShape(TermioRadius.md))
            .background(if (selected) TermioTokens.accent.copy(alpha = 0.12f) else TermioTokens.bgElevated)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) TermioTokens.accent else TermioTokens.borderSoft, RoundedCornerShape(TermioRadius.md))
            .clickable(onClick = onClick)
            .padding(TermioSpacing.sm)
            .testTagId("new-task-tag-${entry.key}"),
        verticalArrangement = Arrangement.Top,
    ) {
        // The label is held to one line so every chip keeps the same header height.
        Text(
            label,
            style = TermioType.bodySm.copy(fontWeight = FontWeight.SemiBold),
            color = TermioTokens.fgPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(2.dp))
        // Definitions are cut at two lines with an ellipsis, which bounds the chip height in the
        // horizontal row.
        Text(
            definition,
            style = TermioType.caption,
            color = TermioTokens.fgSecondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One segment of a two-segment priority switch. It holds no state: the caller passes `selected`
 * and a click handler, and supplies weight(1f) through `modifier` so both segments share the width
 * equally.
 */
@Composable
private fun PrioritySeg(
    text: String,
    icon: ImageVector? = null,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Shared by clip and border so both use the same small corner radius.
    val shape = RoundedCornerShape(TermioRadius.sm)
    // The caller's modifier comes first, so its weight applies to this outer box; unselected
    // segments get a transparent border, so only the fill and text colour change on selection.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) TermioTokens.accent.copy(alpha = 0.18f) else TermioTokens.bgSunken)
            .border(1.dp, if (selected) TermioTokens.accent else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(vertical = TermioSpacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
        ) {
            // The icon is optional: the normal segment passes null and shows text only, while the
            // high segment shows a flag tinted like its text.
            if (icon != null) Icon(icon, null, Modifier.size(TermioIcon.sm), if (selected) TermioTokens.accent else TermioTokens.fgSecondary)
            Text(
                text,
                style = TermioType.bodySm.copy(fontWeight = FontWeight.SemiBold),
                color = if (selected) TermioTokens.accent else TermioTokens.fgSecondary,
            )
        }
    }
}

/**
 * Field label: bold uppercase secondary text, with an accent dot and a
 * "required" marker for required fields, or an "optional" marker.
 */
@Composable
private fun FieldLabel(text: String, required: Boolean = false, optional: Boolean = false) {
    // Bottom padding separates every label from the field beneath it.
    Row(
        modifier = Modifier.padding(bottom = TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Kotlin's uppercase() uses invariant-locale rules, so the same label casing results
        // whatever the device locale.
        Text(
            text.uppercase(),
            style = TermioType.caption.copy(fontWeight = FontWeight.Bold),
            color = TermioTokens.fgSecondary,
        )
        // The required marker is an accent dot plus accent text; it and the optional marker are
        // independent flags, and both would render if both were true.
        if (required) {
            Spacer(Modifier.width(TermioSpacing.xs))
            Box(modifier = Modifier.size(4.dp).clip(CircleShape).background(TermioTokens.accent))
            Spacer(Modifier.width(TermioSpacing.xs))
            Text(
                stringResource(R.string.field_required),
                style = TermioType.caption,
                color = TermioTokens.accent,
            )
        }
        // The optional marker uses muted colour, visually weaker than the accent required marker.
        if (optional) {
            Spacer(Modifier.width(TermioSpacing.xs))
            Text(
                stringResource(R.string.field_optional),
                style = TermioType.caption,
                color = TermioTokens.fgMuted,
            )
        }
    }
}
