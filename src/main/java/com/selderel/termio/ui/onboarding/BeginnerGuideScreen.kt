/*
 * Shows a three-page beginner guide as a swipeable pager over a glass background, with a Skip
 * button at the top and page dots plus a Next/Done button at the bottom. PAGES supplies both the
 * pager's page count and the dot row, so adding or removing an entry changes both.
 * BeginnerGuideScreen owns the PagerState. The bottom button advances it with an animated scroll,
 * and on the last page it calls onDismiss, which Skip also calls directly. GuidePage draws one
 * entry, and NextBtnLabel reads the same pager state to choose its text.
 */
package com.selderel.termio.ui.onboarding

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioSpring
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.launch

/**
 * The list order is the display order. Each bullet is a Pair of (icon, text), which GuidePage
 * destructures in that order.
 */
private val PAGES: List<GuidePage> = listOf(
    GuidePage(
        icon = "🙈",
        title = "Hide panels you don't need",
        subtitle = "Swipe left on any panel card to remove it from view.",
        bullets = listOf(
            "👈" to "Swipe left on a panel card",
            "🚫" to "It moves to the Hidden list at the bottom",
            "↩️" to "Swipe right in the Hidden list to restore it",
        ),
    ),
    GuidePage(
        icon = "↕️",
        title = "Sort panels your way",
        subtitle = "Reorder panels to keep your most-used sessions at the top.",
        bullets = listOf(
            "↕️" to "Long-press the reorder handle in the picker header",
            "≡" to "Drag the handles to reorder",
            "✓" to "Tap Done — your order is saved",
        ),
    ),
    GuidePage(
        icon = "↔️",
        title = "Swipe to jump sessions",
        subtitle = "Navigate between panes without opening the picker.",
        bullets = listOf(
            "👈" to "Swipe from the left edge for the previous pane",
            "👉" to "Swipe from the right edge for the next pane",
            "🔔" to "A banner appears when another pane needs you",
        ),
    ),
)

@Composable
fun BeginnerGuideScreen(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pageCount lambda reads PAGES.size, so the pager, the dots and the last-page check in the
    // button all agree on the number of pages.
    val pager = rememberPagerState(initialPage = 0, pageCount = { PAGES.size })
    // animateScrollToPage suspends, but onClick does not run in a coroutine, so the button
    // launches its scroll in this composition-scoped scope.
    val scope = rememberCoroutineScope()

    GlassBackground {
        // The Skip button is placed before the pager in this Box, and only its zIndex(1f) draws it
        // above the full-size pager. Without that, the pager would cover it and take its taps.
        Box(
            modifier = modifier
                .fillMaxSize()
                .testTagId("beginner-guide"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Skip — top-right
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .zIndex(1f)
                    .padding(TermioSpacing.sm)
                    .testTagId("guide-skip"),
            ) { GuideSkipLabel() }

            // The pager fills the whole Box. The bottom Column comes after it, so it draws on top
            // of the page content.
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { index ->
                GuidePage(page = PAGES[index])
            }

            // Bottom section: dots + next button
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Page indicator dots
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The colours are read once, outside the loop, and shared by every dot.
                    val accent = TermioTokens.accent()
                    val fgMuted = TermioTokens.fgMuted()
                    for (i in PAGES.indices) {
                        val active = i == pager.currentPage
                        // Each dot animates its own width, and the label carries the index so each
                        // animation is distinct. Going from page 0 to 1, dot 0 shrinks from 20dp
                        // to 8dp while dot 1 grows from 8dp to 20dp.
                        val width by animateDpAsState(
                            targetValue = if (active) 20.dp else 8.dp,
                            animationSpec = TermioSpring.snap(),
                            label = "dot-width-$i",
                        )
                        // Inactive dots use the muted colour at 40% alpha, so only the current
                        // page's dot shows the accent.
                        val color = if (active) accent
                        else fgMuted.copy(alpha = 0.4f)
                        // At 8dp by 8dp, CircleShape gives a round dot. At 20dp wide, the same
                        // shape becomes a pill.
                        Box(
                            modifier = Modifier
                                .height(8.dp)
                                .width(width)
                                .background(color, CircleShape),
                        )
                    }
                }
                // Next button; dismisses the guide on the last page
                TermioButton(
                    onClick = {
                        if (pager.currentPage < PAGES.size - 1) {
                            scope.launch {
                                // The target is read when the coroutine starts. With 3 pages, a
                                // tap on page 1 passes 1 < 2 and scrolls to page 2. A tap on page
                                // 2 fails the check and dismisses instead.
                                pager.animateScrollToPage(pager.currentPage + 1)
                            }
                        } else {
                            // This is the same callback as Skip, so finishing the guide and
                            // skipping it end the same way.
                            onDismiss()
                        }
                    },
                    role = TermioButtonRole.PRIMARY,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TermioSpacing.xl)
                        .testTagId("guide-cta"),
                ) { NextBtnLabel(pager) }
            }
        }
    }
}

/** One pager page: the icon, title and subtitle centred, then the icon-labelled bullets. */
@Composable
private fun GuidePage(page: GuidePage) {
    // The content is centred vertically, with md spacing between the icon, the title, the subtitle
    // and the bullet block.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = TermioSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is an emoji string drawn as large text, not an image.
        Text(page.icon, fontSize = 56.sp)
        Text(
            page.title,
            style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
            textAlign = TextAlign.Center,
        )
        Text(
            page.subtitle,
            style = TermioType.body.copy(color = TermioTokens.fgSecondary),
            textAlign = TextAlign.Center,
        )
        // This inner Column wraps its content, so the bullet rows stay left-aligned with each
        // other while the whole block is centred by the parent.
        Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
            // The Pair destructures as (icon, text), matching the order used in PAGES.
            page.bullets.forEach { (icon, text) ->
                Row(horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md)) {
                    Text(icon, style = TermioType.body)
                    Text(text, style = TermioType.body.copy(color = TermioTokens.fgPrimary))
                }
            }
        }
    }
}

@Composable
private fun GuideSkipLabel() {
    // Muted secondary colour keeps Skip less prominent than the primary button.
    Text(stringResource(R.string.onboarding_skip), color = TermioTokens.fgSecondary)
}

/** "Next" until the last page, where the button reads "Done". */
@Composable
private fun NextBtnLabel(pager: PagerState) {
    // The label compares against pager.pageCount, which comes from the same PAGES.size lambda. On
    // page 2 of 3 the check 2 < 2 fails, so the label reads Done, just as the button's onClick
    // dismisses there.
    Text(
        stringResource(if (pager.currentPage < pager.pageCount - 1) R.string.pane_next else R.string.action_done),
    )
}
