/*
 * Drives MainActivity under Robolectric through the demo login into the settings tab, then through
 * two flows: switching the app language and choosing a tmux source from My Macs. Every step waits
 * for a tag or text to appear before acting, because navigation and activity recreation do not
 * finish at once. The tmux test then checks both the on-screen status and
 * MockTmuxSourceState.current.
 */
package com.selderel.termio

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import com.selderel.termio.host.RelayStandIn
import com.selderel.termio.ui.crews.MockTmuxSourceState
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings jobs through MainActivity, offline in demo mode: the language picker and the tmux source
 *  sheet of My Macs. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val relay = RelayStandIn()
    private val app = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * RuleChain runs the relay's setup before the activity rule starts and runs its teardown after
     * the activity rule finishes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(relay).around(app)

    /**
     * Polls for up to 15 seconds until at least one node carries the tag; waitUntil throws if the
     * time runs out, which fails the test.
     */
    private fun waitForTag(tag: String) =
        app.waitUntil(15_000) { app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String, substring: Boolean = false) =
        app.waitUntil(15_000) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // Rows below the small test screen's fold are tapped through their click action.
    private fun SemanticsNodeInteraction.tap() {
        // A node with no OnClick action falls back to a gesture click.
        if (SemanticsActions.OnClick in fetchSemanticsNode().config) performSemanticsAction(SemanticsActions.OnClick) else performClick()
    }

    private fun clickTag(tag: String) {
        waitForTag(tag)
        app.onNodeWithTag(tag).tap()
    }

    /** Clicks the settings row titled [title] (a section may carry the same title). */
    private fun clickRow(title: String) {
        waitForText(title)
        // onNode needs exactly one match, so the click-action matcher keeps a same-titled section
        // header from making the lookup ambiguous.
        app.onNode(hasText(title) and hasClickAction()).tap()
    }

    private fun demoSettings() {
        // The demo pane card shows that the demo has loaded before the settings tab is tapped, and
        // the sign-out row shows that settings are on screen.
        clickTag("login-try-demo")
        waitForTag("pane-card-%demo-1")
        clickTag("tab-settings")
        waitForTag("settings-sign-out")
    }

    @Test
    @Config(qualifiers = "ja")
    fun languagePickerRecreatesInGermanAndSystemFollowsTheDevice() {
        // The ja qualifier makes the device Japanese, so the login button reads in Japanese before
        // any language is chosen.
        waitForTag("login-try-demo")
        app.onNodeWithTag("login-try-demo").assertTextContains("デモを試す")
        demoSettings()
        clickTag("settings-language-row")
        clickTag("language-de")
        // The activity is recreated in German; it starts again on the login screen.
        app.waitUntil(15_000) { app.onAllNodesWithText("Demo ausprobieren").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithTag("login-try-demo").assertTextContains("Demo ausprobieren")
        demoSettings()
        clickTag("settings-language-row")
        // Choosing the system entry drops the German choice, so after recreation the strings
        // follow the device's ja qualifier again.
        clickTag("language-system")
        app.waitUntil(15_000) { app.onAllNodesWithText("デモを試す").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithTag("login-try-demo").assertTextContains("デモを試す")
    }

    @Test
    fun myMacsTmuxSourceRowOpensTheSheetAndAppliesAChoice() {
        waitForTag("login-try-demo")
        demoSettings()
        clickRow("My Macs")
        clickTag("mymacs-tmux-source-1")
        waitForTag("tmux-source-sheet")
        // The row tag carries the source key named:work, which is the value then expected in
        // MockTmuxSourceState.current.
        clickTag("tmux-source-row-named:work")
        waitForTag("tmux-source-status")
        app.onNodeWithTag("tmux-source-status").assertTextEquals("Switched to work")
        assertEquals("named:work", MockTmuxSourceState.current)
    }
}
