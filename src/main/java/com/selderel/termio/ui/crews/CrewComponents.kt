/*
 * Compose building blocks and text helpers for crew rows. Visual pieces take their cue from two
 * sources: the row's status word from `crewStatusWord` picks glyph shape and dot color, and
 * `loadLevelOf` turns row fields into a `LoadLevel` that `crewColor` maps to a theme token. The
 * text side runs from `shortModelName` into `resolveModelDisplay`, and then into either a plain
 * address line or `composeCrewAddressModelColumns`. That function sizes columns with
 * `crewAddressColumnPlan` and then shortens and pads each field. The only stored state is the
 * crown icon, built once on first read.
 */
package com.selderel.termio.ui.crews

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selderel.termio.model.LoadLevel
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.crewStatusWord
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

/**
 * The vector is built on the first read and the same instance is returned afterwards. The path is
 * in a 960-unit viewport that scales to a 24dp default size.
 */
val ManagerCrownIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "ManagerCrown",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 960f,
        viewportHeight = 960f,
    ).addPath(
        pathData = PathParser().parsePathString(
            "M200,800L200,720L760,720L760,800L200,800ZM200,660L149,339Q147,339 144.5," +
                "339.5Q142,340 140,340Q115,340 97.5,322.5Q80,305 80,280Q80,255 97.5," +
                "237.5Q115,220 140,220Q165,220 182.5,237.5Q200,255 200,280Q200,287 198.5," +
                "293Q197,299 195,304L320,360L445,189Q434,181 427,168Q420,155 420," +
                "140Q420,115 437.5,97.5Q455,80 480,80Q505,80 522.5,97.5Q540,115 540," +
                "140Q540,155 533,168Q526,181 515,189L640,360L765,304Q763,299 761.5," +
                "293Q760,287 760,280Q760,255 777.5,237.5Q795,220 820,220Q845,220 862.5," +
                "237.5Q880,255 880,280Q880,305 862.5,322.5Q845,340 820,340Q818,340 815.5," +
                "339.5Q813,339 811,339L760,660L200,660ZM268,580L692,580L718,413L613," +
                "459L480,276L347,459L242,413L268,580Z",
        ).toNodes(),
        fill = SolidColor(Color.Black),
    ).build()
}

/**
 * Composable accessor for the shared lazily built icon; nothing is remembered or rebuilt per
 * composition.
 */
@Composable
fun managerCrownIcon(): ImageVector = ManagerCrownIcon

/**
 * Thin composable aliases that read the current theme token on each call, so they follow theme
 * changes.
 */
@Composable fun StatusOk() = TermioTokens.statusOk()
@Composable fun StatusWarn() = TermioTokens.statusWarn()
@Composable fun StatusErr() = TermioTokens.statusErr()
@Composable fun FgMuted() = TermioTokens.fgMuted()
@Composable fun FgSecondary() = TermioTokens.fgSecondary()
@Composable fun FgPrimary() = TermioTokens.fgPrimary()
@Composable fun Accent() = TermioTokens.accent()
@Composable fun BgElevated() = TermioTokens.bgElevated()
@Composable fun BorderSoft() = TermioTokens.borderSoft()

/**
 * The `when` has no `else` branch, so it must list every `LoadLevel`; a new level will not compile
 * until it gets a color here.
 */
@Composable
fun LoadLevel.crewColor(): Color = when (this) {
    LoadLevel.IDLE -> TermioTokens.fgMuted()
    LoadLevel.LIGHT -> TermioTokens.statusOk()
    LoadLevel.HEAVY -> TermioTokens.statusWarn()
    LoadLevel.BLOCKED -> TermioTokens.statusErr()
}

/**
 * Passes five row fields to `LoadLevel.resolve`, which holds the actual thresholds; every load
 * tint in this file goes through this call.
 */
fun loadLevelOf(row: SessionRow): LoadLevel =
    LoadLevel.resolve(
        load = row.load,
        contextPct = row.contextPct,
        needsHuman = row.needsHuman,
        crewAlert = row.crewAlert,
        status = row.status,
    )

/** Status dot color derived from the shared status word. */
@Composable
fun crewStatusDotColor(row: SessionRow, active: Boolean): Color =
    when (row.crewStatusWord(active)) {
        "working" -> when (loadLevelOf(row)) {
            // Only "working" looks at load: HEAVY turns it to the warning color and any other
            // level stays ok. Any word not listed falls through to muted.
            LoadLevel.HEAVY -> TermioTokens.statusWarn()
            else -> TermioTokens.statusOk()
        }
        "needs you" -> TermioTokens.accent()
        "stale" -> TermioTokens.statusWarn()
        "blocked", "error" -> TermioTokens.statusErr()
        else -> TermioTokens.fgMuted()
    }

/**
 * The pill background is the given color at 14% alpha, while text and icon use it at full
 * strength. `RoundedCornerShape(50)` means 50% corners, so the ends are fully round.
 */
@Composable
fun CrewChip(
    label: String,
    color: Color,
    monospace: Boolean = false,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    horizontalPadding: Dp = 8.dp,
    verticalPadding: Dp = 3.dp,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the tint follows the pill shape. Padding comes last so the
    // click area also covers the padding.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .then(
                if (onClick != null) {
                    // Only chips with a handler get the button role and click handling; otherwise
                    // an empty `Modifier` keeps the chain unchanged.
                    Modifier.clickable(role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label,
            color = color,
            maxLines = 1,
            style = TermioType.caption.copy(
                fontWeight = FontWeight.Medium,
                fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
            ),
        )
        // The icon sits after the label and has no content description, so only the label text is
        // announced.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = color,
            )
        }
    }
}

@Composable
fun CrewStatusPill(row: SessionRow) {
    // The label comes from `crewStatusWord()` with no `active` argument, and the color comes from
    // load level rather than the status word. The pill can therefore differ in hue from
    // `crewStatusDotColor` for the same row.
    CrewChip(
        label = row.crewStatusWord(),
        color = loadLevelOf(row).crewColor(),
    )
}

/** Shows the status as a [CrewActivityGlyph]. */
@Composable
fun CrewStatusLabel(row: SessionRow, active: Boolean = false) {
    // Renders no text; the status is conveyed by the glyph and its semantics description.
    CrewActivityGlyph(row, active)
}

/** Width reserved for every activity glyph. */
val CrewActivityGlyphColumnWidth = 18.dp

/** Glyph edge length; the hollow ring, solid dot and pulse circle are all sized from it. */
val CrewActivityGlyphSize = 14.dp

/**
 * Fixed-size status glyph. Reads the pane's status as a distinct *shape*, not color:
 * `working` shows a pulsing accent dot, `idle`/`waiting` show a hollow ring, and every
 * other state shows a flat solid dot tinted by load. `crewStatusWord` is the single
 * source of truth.
 */
@Composable
fun CrewActivityGlyph(row: SessionRow, active: Boolean = false, modifier: Modifier = Modifier) {
    val word = row.crewStatusWord(active)
    // "waiting" is folded into "idle" only for the accessibility description. The drawing branch
    // below uses the raw word, although both words draw the same ring.
    val shapeWord = when (word) {
        "waiting" -> "idle"
        else -> word
    }
    // The fixed 18dp square holds every glyph, so the 14dp ring, the 14dp halo and the 9.8dp dot
    // (14 × 0.7) all take the same slot and rows stay aligned.
    Box(
        modifier = modifier
            .width(CrewActivityGlyphColumnWidth)
            .height(CrewActivityGlyphColumnWidth)
            .semantics { contentDescription = shapeWord },
        contentAlignment = Alignment.Center,
    ) {
        // Any word other than "working", "idle" or "waiting", including "blocked" or "error", gets
        // the solid dot tinted by load level.
        when (word) {
            "working" -> CrewWorkingPulseDot()
            "idle", "waiting" -> CrewIdleHollowDot()
            else -> Box(
                modifier = Modifier
                    .size(CrewActivityGlyphSize * 0.7f)
                    .clip(CircleShape)
                    .background(loadLevelOf(row).crewColor()),
            )
        }
    }
}

/**
 * Solid accent core inside a full-size accent halo whose alpha pulses back and forth
 * every 900ms.
 */
@Composable
private fun CrewWorkingPulseDot() {
    val accent = TermioTokens.accent()
    // The transition is remembered, so the pulse keeps running across recompositions instead of
    // restarting.
    val transition = rememberInfiniteTransition(label = "crew-working-pulse")
    // Each direction takes 900ms and `Reverse` plays it back, so one full rise and fall of the
    // halo lasts 1.8 seconds.
    val haloAlpha by transition.animateFloat(
        initialValue = 0.18f,
        targetValue = 0.55f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "crew-working-halo-alpha",
    )
    Box(contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(CrewActivityGlyphSize)
                .clip(CircleShape)
                .background(accent.copy(alpha = haloAlpha)),
        )
        // The core is drawn after the halo so it sits on top. Its size is 14dp × 0.55 = 7.7dp,
        // leaving a visible halo ring around it.
        Box(
            modifier = Modifier
                .size(CrewActivityGlyphSize * 0.55f)
                .clip(CircleShape)
                .background(accent),
        )
    }
}

/** Hollow ring — geometric idle/waiting cue. */
@Composable
private fun CrewIdleHollowDot() {
    // Border only and no fill, so the ring's inside shows the row background. The muted color at
    // 55% alpha keeps it quieter than the solid dots.
    Box(
        modifier = Modifier
            .size(CrewActivityGlyphSize)
            .border(
                width = 1.5.dp,
                color = TermioTokens.fgMuted().copy(alpha = 0.55f),
                shape = CircleShape,
            ),
    )
}

/**
 * A fixed 9dp circle with a caller-supplied color, such as the one from `crewStatusDotColor`.
 */
@Composable
fun CrewStatusDot(color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(9.dp)
            .clip(CircleShape)
            .background(color),
    )
}

@Composable
fun CrewLoadBar(fraction: Double, level: LoadLevel, modifier: Modifier = Modifier) {
    // Only the height is set here, so the caller's modifier must give the track a width. The track
    // is the soft border color at 45% alpha.
    Box(
        modifier = modifier
            .height(4.dp)
            .clip(RoundedCornerShape(50))
            .background(TermioTokens.borderSoft().copy(alpha = 0.45f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fraction is clamped before use, so 1.3 fills the whole track and -0.2 leaves it
        // empty.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0.0, 1.0).toFloat())
                .height(4.dp)
                .clip(RoundedCornerShape(50))
                .background(level.crewColor()),
        )
    }
}

@Composable
fun CrewEmptyState(title: String, message: String, modifier: Modifier = Modifier) {
    // Centered column with 32dp padding; the title uses the secondary color and the message the
    // muted one.
    Column(
        modifier = modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = TermioType.headingSm.copy(color = TermioTokens.fgSecondary()))
        Text(message, style = TermioType.bodySm.copy(color = TermioTokens.fgMuted()))
    }
}

/**
 * Integer division truncates, so 1_999 gives "1k", 2_500_000 gives "2m" and 999 stays "999".
 */
fun formatTokenCount(tokens: Int): String = when {
    tokens >= 1_000_000 -> "${tokens / 1_000_000}m"
    tokens >= 1_000 -> "${tokens / 1_000}k"
    else -> tokens.toString()
}

/** `claude-sonnet-4-6` / `gpt-5.4` → "Sonnet 4.6" / "GPT-5.4". */
fun shortModelName(raw: String): String {
    // Lowercases the name and splits on '-', '.' and '_'. Empty pieces from doubled or leading
    // separators are dropped, so "gpt-5.4" becomes ["gpt", "5", "4"].
    val parts = raw.trim().lowercase()
        .split('-', '.', '_')
        .filter { it.isNotEmpty() }
        .toMutableList()
    if (parts.firstOrNull() == "claude") parts.removeAt(0)
    // A trailing all-digit segment of six or more characters is removed. For example,
    // "sonnet-4-123456" ends up as "Sonnet 4". Short numbers such as "6" are kept as version
    // parts.
    if (parts.lastOrNull()?.let { it.length >= 6 && it.toIntOrNull() != null } == true) {
        parts.removeAt(parts.lastIndex)
    }
    // If nothing is left, as with "claude" alone or a blank string, the result is "Claude".
    val family = parts.firstOrNull() ?: return "Claude"
    val rest = parts.drop(1)
    // Only the leading run of whole-number segments forms the version. "gpt-4o-mini" has no
    // version segment because "4o" is not an integer, so "4o" and "mini" go to the tail and the
    // result is "GPT 4o Mini".
    val versionSegs = rest.takeWhile { it.toIntOrNull() != null }
    val tail = rest.drop(versionSegs.size).joinToString(" ") { s ->
        s.replaceFirstChar { c -> c.uppercaseChar() }
    }
    val title = family.replaceFirstChar { c -> c.uppercaseChar() }
    val base = when {
        // GPT names are fully uppercased and joined to the version with a hyphen. Other families
        // are title-cased and joined with a space, so "claude-sonnet-4-6" becomes "Sonnet 4.6".
        family == "gpt" -> {
            val v = versionSegs.joinToString(".")
            val gpt = "GPT"
            if (v.isEmpty()) gpt else "$gpt-$v"
        }
        else -> {
            val v = versionSegs.joinToString(".")
            if (v.isEmpty()) title else "$title $v"
        }
    }
    // Empty pieces are filtered out so a missing tail adds no trailing space.
    return listOf(base, tail).filter { it.isNotEmpty() }.joinToString(" ")
}

const val modelDisplayPlaceholder = "No model"

/**
 * Model label for crew address rows: the explicit label first, then the short model name
 * (tagged `(launch)` for a recorded source), then the unknown reason, else a placeholder.
 */
fun resolveModelDisplay(
    modelLabel: String?,
    model: String?,
    observation: String? = null,
    source: String? = null,
    reason: String? = null,
): String {
    // Blank or whitespace-only values count as absent at every step, so "  " falls through to the
    // next source.
    val label = modelLabel?.trim().orEmpty()
    if (label.isNotEmpty()) return label
    val rawModel = model?.trim().orEmpty()
    if (rawModel.isNotEmpty()) {
        val short = shortModelName(rawModel)
        // The "(launch)" suffix is what `crewColumnFitModel` strips first when space is short.
        return if (source == "recorded") "$short (launch)" else short
    }
    if (reason?.trim()?.isNotEmpty() == true) return "Unknown ($reason)"
    // "checking" shows an ellipsis; every other observation, including null, shows the
    // placeholder.
    return when (observation) {
        "checking" -> "…"
        "unavailable" -> modelDisplayPlaceholder
        else -> modelDisplayPlaceholder
    }
}

/**
 * `pane coord · model`, with the model slot resolved by [resolveModelDisplay].
 */
fun composeCrewAddressModelLine(
    paneLocation: String,
    modelLabel: String? = null,
    model: String?,
): String = "$paneLocation · ${resolveModelDisplay(modelLabel, model)}"

/**
 * Fixed-width logical columns for the address · model line so rows align.
 *
 * @param budgetChars approximate characters available on one line.
 */
fun crewAddressColumnPlan(budgetChars: Int): CrewAddressColumnPlan {
    // The 11 reserved characters are the 5-character pane column plus two 3-character separators.
    // For example, a budget of 60 leaves 49: the address column gets 30 clamped to 12, and the
    // model column gets 37.
    val available = (budgetChars - 11).coerceAtLeast(0) // pane column + 2× " · "
    // With less than 18 characters available, the address column gets a third of the space, at
    // least 3. A budget of 20 leaves 9, which gives an address column of 3 and a model column of
    // 6. A budget of 30 leaves 19, which gives 8 and 11.
    val coordCol = if (available >= 18) {
        (available - 19).coerceIn(8, 12)
    } else {
        (available / 3).coerceAtLeast(3)
    }
    return CrewAddressColumnPlan(
        paneCol = 5,
        coordCol = coordCol,
        modelCol = (available - coordCol).coerceAtLeast(0),
    )
}

/**
 * Right-pads with spaces and never shortens, so callers fit the text to the column first.
 */
fun crewColumnPad(s: String, col: Int): String =
    if (s.length >= col) s else s + " ".repeat(col - s.length)

/**
 * Keeps `col - 1` characters plus an ellipsis, so "abcdef" at 4 gives "abc…". A column of 1 gives
 * just "…", and 0 or less gives "".
 */
fun crewColumnFitTail(s: String, col: Int): String {
    if (s.length <= col) return s
    if (col <= 1) return if (col == 1) "…" else ""
    return s.take(col - 1) + "…"
}

/**
 * Keeps the head and the last 4 characters so distinguishing suffixes stay visible. A 15-character
 * coordinate at width 10 keeps 5 + "…" + 4. Widths under 7 fall back to a tail cut.
 */
fun crewColumnFitCoordMiddle(s: String, col: Int): String {
    if (s.length <= col) return s
    if (col < 7) return crewColumnFitTail(s, col)
    val tailLen = 4
    val headLen = col - 1 - tailLen
    return s.take(headLen) + "…" + s.takeLast(tailLen)
}

/**
 * First drops a trailing " (...)" group, as long as it does not start the string. "Sonnet 4.6
 * (launch)" at width 12 becomes "Sonnet 4.6". The result is tail-cut only if it is still too long,
 * and it is never padded.
 */
fun crewColumnFitModel(s: String, col: Int): String {
    if (s.length <= col) return s
    var label = s
    val parenAt = label.lastIndexOf(" (")
    if (label.endsWith(")") && parenAt > 0) {
        label = label.substring(0, parenAt)
    }
    if (label.length > col) label = crewColumnFitTail(label, col)
    return label
}

fun composeCrewAddressModelColumns(
    paneId: String,
    coord: String,
    modelDisplay: String,
    budgetChars: Int,
): String {
    val plan = crewAddressColumnPlan(budgetChars)
    // Pane and address are fitted, then padded to their exact widths, so the separators line up
    // across rows. The model comes last, so it is fitted only.
    val pane = crewColumnPad(crewColumnFitTail(paneId, plan.paneCol), plan.paneCol)
    val addr = crewColumnPad(crewColumnFitCoordMiddle(coord, plan.coordCol), plan.coordCol)
    val model = crewColumnFitModel(modelDisplay, plan.modelCol)
    return "$pane · $addr · $model"
}

/**
 * One-line context bar + % for a crew agent row.
 *
 * Fixed-width bar column so the % stays vertically aligned across rows regardless of
 * the percentage text width. `—` when no context reading is available (renders an
 * empty bar + em dash in muted color).
 */
@Composable
fun AgentContextLine(row: SessionRow) {
    // `contextPct` is treated as a fraction: it is scaled by 100 for the text and passed directly
    // as the bar fraction.
    val pct = row.contextPct
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    ) {
        CrewLoadBar(
            fraction = pct ?: 0.0,
            level = when {
                pct == null -> LoadLevel.IDLE
                // At 0.8 or more the bar turns to the heavy color, so 0.8 shows "80%" in warning
                // tint and 0.56 shows "56%" as light. `toInt` truncates, so 0.999 shows "99%".
                pct >= 0.8 -> LoadLevel.HEAVY
                else -> LoadLevel.LIGHT
            },
            modifier = Modifier.width(ContextBarWidth),
        )
        Box(
            modifier = Modifier.width(ContextPctWidth),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Text(
                text = if (pct == null) "—" else "${(pct * 100).toInt()}%",
                maxLines = 1,
                style = TermioType.captionXs.copy(color = TermioTokens.fgMuted()),
            )
        }
    }
}

/**
 * Fixed bar and text widths, with the text right-aligned in its box, keep the percent column
 * aligned whatever the digit count.
 */
private val ContextBarWidth = 28.dp
private val ContextPctWidth = 38.dp

/** Width of the identity-kind column in crew rows. */
val CrewIdentityKindColumnWidth = 74.dp

@Preview(name = "AgentContextLine", showBackground = true, backgroundColor = 0xFF111317)
@Composable
private fun AgentContextLinePreview() {
    // Each sample row fills the leftover width with its caption via `weight(1f)`, pinning the
    // context line and glyph to the right edge. The last sample has no `contextPct`, so it shows
    // the empty bar and dash.
    Column(
        modifier = Modifier.padding(TermioSpacing.md),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        listOf(
            SessionRow(paneId = "%1", status = "active", contextPct = 0.56, load = "working"),
            SessionRow(paneId = "%2", status = "active", contextPct = 0.40, load = "working", model = "claude-sonnet-5"),
            SessionRow(paneId = "%3", status = "idle", contextPct = 0.22, model = "claude-opus-4-8"),
            SessionRow(paneId = "%4", status = "idle"),
        ).forEach { sample ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = "Claude.exe",
                    style = TermioType.caption.copy(color = TermioTokens.fgMuted()),
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                AgentContextLine(sample)
                Spacer(Modifier.width(TermioSpacing.xs))
                CrewActivityGlyph(sample)
            }
        }
    }
}
