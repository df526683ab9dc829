/*
 * Builds the static tips and guide page of the settings tab from a fixed list of ten sections.
 * Each section is an icon, a title and items with a heading and a body, all given as string
 * resource ids. TipsGuideScreen draws the shared settings header, then a scrolling column with the
 * intro and one GuideSection per entry. GuideSection draws an icon-and-title row and a card
 * holding the items, split by dividers. Only the scroll position is remembered, so changing the
 * guide means changing guideSections and its string resources.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

// The guide's sections in reading order; every title, heading and body is a string resource.
private val guideSections = listOf(
    GuideSectionRes(
        Icons.Filled.Terminal, R.string.tips_sessions_title,
        listOf(
            GuideItemRes(R.string.tips_sessions_item1_heading, R.string.tips_sessions_item1_body),
            GuideItemRes(R.string.tips_sessions_item2_heading, R.string.tips_sessions_item2_body),
            GuideItemRes(R.string.tips_sessions_item3_heading, R.string.tips_sessions_item3_body),
        ),
    ),
    GuideSectionRes(
        Icons.Filled.Folder, R.string.tips_projects_title,
        listOf(GuideItemRes(R.string.tips_projects_item1_heading, R.string.tips_projects_item1_body)),
    ),
    GuideSectionRes(
        Icons.Filled.Dashboard, R.string.tips_live_card_title,
        listOf(
            GuideItemRes(R.string.tips_live_card_item1_heading, R.string.tips_live_card_item1_body),
            GuideItemRes(R.string.tips_live_card_item2_heading, R.string.tips_live_card_item2_body),
        ),
    ),
    GuideSectionRes(
        Icons.Filled.CheckCircle, R.string.tips_approvals_title,
        listOf(
            GuideItemRes(R.string.tips_approvals_item1_heading, R.string.tips_approvals_item1_body),
            GuideItemRes(R.string.tips_approvals_item2_heading, R.string.tips_approvals_item2_body),
            GuideItemRes(R.string.tips_approvals_item3_heading, R.string.tips_approvals_item3_body),
        ),
    ),
    GuideSectionRes(
        Icons.Filled.Inbox, R.string.tips_inbox_title,
        listOf(
            GuideItemRes(R.string.tips_inbox_item1_heading, R.string.tips_inbox_item1_body),
            GuideItemRes(R.string.tips_inbox_item2_heading, R.string.tips_inbox_item2_body),
        ),
    ),
    GuideSectionRes(
        Icons.Filled.VisibilityOff, R.string.tips_hiding_panels_title,
        listOf(
            GuideItemRes(R.string.tips_hiding_panels_item1_heading, R.string.tips_hiding_panels_item1_body),
            GuideItemRes(R.string.tips_hiding_panels_item2_heading, R.string.tips_hiding_panels_item2_body),
            GuideItemRes(R.string.tips_hiding_panels_item3_heading, R.string.tips_hiding_panels_item3_body),
        ),
    ),
    GuideSectionRes(
        Icons.Filled.Sort, R.string.tips_sorting_panels_title,
        listOf(
            GuideItemRes(R.string.tips_sorting_panels_item1_heading, R.string.tips_sorting_panels_item1_body),
            GuideItemRes(R.string.tips_sorting_panels_item2_heading, R.string.tips_sorting_panels_item2_body),
            GuideItemRes(R.string.tips_sorting_panels_item3_heading, R.string.tips_sorting_panels_item3_body),
        ),
    ),
    GuideSectionRes(
        Icons.Filled.Code, R.string.tips_slash_commands_title,
        listOf(
            GuideItemRes(R.string.tips_slash_commands_item1_heading, R.string.tips_slash_commands_item1_body),
            GuideItemRes(R.string.tips_slash_commands_item2_heading, R.string.tips_slash_commands_item2_body),
            GuideItemRes(R.string.tips_slash_commands_item3_heading, R.string.tips_slash_commands_item3_body),
        ),
    ),
    GuideSectionRes(
        Icons.Filled.AutoAwesome, R.string.tips_ai_prompts_title,
        listOf(
            GuideItemRes(R.string.tips_ai_prompts_item1_heading, R.string.tips_ai_prompts_item1_body),
            GuideItemRes(R.string.tips_ai_prompts_item2_heading, R.string.tips_ai_prompts_item2_body),
            GuideItemRes(R.string.tips_ai_prompts_item3_heading, R.string.tips_ai_prompts_item3_body),
        ),
    ),
    GuideSectionRes(
        Icons.Filled.Download, R.string.tips_receiving_files_title,
        listOf(
            GuideItemRes(R.string.tips_receiving_files_item1_heading, R.string.tips_receiving_files_item1_body),
            GuideItemRes(R.string.tips_receiving_files_item2_heading, R.string.tips_receiving_files_item2_body),
        ),
    ),
)

/** Tips and guide page: an intro, then one card per guide section with its items. */
@Composable
fun TipsGuideScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The glass background sits behind the whole page, header included.
    GlassBackground {
        Column(modifier.fillMaxSize().testTagId("tips-guide-screen")) {
            // The header sits outside the scrolling column, so it stays at the top while the guide
            // scrolls beneath it.
            SettingsHeader(title = stringResource(R.string.settings_tips_guide), onBack = onBack)
            // A plain scrolling Column composes all ten sections at once, which suits a short
            // fixed list; rememberScrollState keeps the position across recompositions.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg),
            ) {
                // The intro title and body come before the sections and share the column's lg
                // spacing.
                Text(
                    stringResource(R.string.tips_intro_title),
                    style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
                )
                // The body uses the secondary colour, one step below the primary intro title.
                Text(
                    stringResource(R.string.tips_intro_body),
                    style = TermioType.body.copy(color = TermioTokens.fgSecondary),
                )
                // Sections appear in guideSections order, which is the reading order.
                guideSections.forEach { section -> GuideSection(section) }
            }
        }
    }
}

@Composable
private fun GuideSection(section: GuideSectionRes) {
    // A fixed 6 dp gap separates the title row from its card, tighter than the lg gap between
    // sections.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // xs spacing keeps the icon and label close together.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
            // The icon gets no content description, since the label beside it names the section.
            Icon(section.icon, contentDescription = null, modifier = Modifier.size(TermioIcon.md), tint = TermioTokens.fgMuted)
            SectionLabel(stringResource(section.title))
        }
        // All of a section's items go inside one SettingsSectionCard.
        SettingsSectionCard {
            // Dividers go only between items: index 0 gets none, so a three-item section draws two
            // dividers and the one-item projects section draws none.
            section.items.forEachIndexed { index, item ->
                if (index > 0) Divider()
                // Each item is padded by md inside the card, with the heading over the body and an
                // xs gap between them.
                Column(
                    Modifier.padding(TermioSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
                ) {
                    // The heading is body size in SemiBold primary colour, while the body below
                    // uses the smaller bodySm in the secondary colour, so the two read as title
                    // and text.
                    Text(
                        stringResource(item.heading),
                        style = TermioType.body.copy(color = TermioTokens.fgPrimary, fontWeight = FontWeight.SemiBold),
                    )
                    Text(
                        stringResource(item.body),
                        style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                    )
                }
            }
        }
    }
}
