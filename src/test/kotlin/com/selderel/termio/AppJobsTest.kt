/*
 * Robolectric UI tests that launch MainActivity under a Compose test rule and drive the demo mode
 * by test tags and visible texts. The RelayStandIn rule wraps the activity rule, so it is running
 * before the activity starts and stays up until after the activity ends. Each wait goes through
 * waitUntil with a 15 second limit, so a screen that never appears fails with a timeout instead of
 * hanging.
 */
package com.selderel.termio

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selderel.termio.host.RelayStandIn
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs reached from the app's start, through MainActivity as the program joins it, against the relay stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val relay = RelayStandIn()
    // The rule's default dispatcher is unconfined: a flow set on a network thread would resume the
    // composition's collectors there. On a phone they resume on the main thread; so do they here.
    private val app = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule val rules: RuleChain = RuleChain.outerRule(relay).around(app)

    /**
     * Passes once at least one semantics node carries the tag; until then it keeps polling, up to
     * the limit.
     */
    private fun waitForTag(tag: String) =
        app.waitUntil(15_000) { app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startsOnTheLoginScreen() {
        waitForTag("login-submit")
        app.onNodeWithTag("login-try-demo").assertTextContains("Try the demo")
    }

    @Test
    fun tryDemoShowsTheDemoPanesOpensEachTabAndExitReturnsToLogin() {
        waitForTag("login-try-demo")
        app.onNodeWithTag("login-try-demo").performClick()
        waitForTag("pane-card-%demo-1")
        app.onNodeWithTag("connected-machine-name").assertTextEquals("Demo Mac (local sample)")
        // Opens each tab in turn and waits for one node that only that tab's content shows before
        // clicking the next tab.
        listOf(
            "tab-projects" to "projects-list",
            "tab-board" to "task-card-demo-task-1",
            "tab-inbox" to "inbox-thread-atlas",
            "tab-settings" to "settings-sign-out",
            "tab-terminal" to "pane-card-%demo-6",
        ).forEach { (tab, content) ->
            app.onNodeWithTag(tab).performClick()
            waitForTag(content)
        }
        // Leaving the demo must bring back the sign-in screen, whose submit tag is awaited.
        app.onNodeWithTag("demo-exit").performClick()
        waitForTag("login-submit")
    }

    /**
     * The common start of the later tests: enter the demo and wait until its first pane card is
     * shown.
     */
    private fun tryDemo() {
        waitForTag("login-try-demo")
        app.onNodeWithTag("login-try-demo").performClick()
        waitForTag("pane-card-%demo-1")
    }

    // A phone's screen: below the terminal the pane shows the demo's file cards.
    @Test @Config(qualifiers = "w393dp-h852dp")
    fun aDemoPaneOpensOnItsScreenAndItsControlKeysCollapse() {
        tryDemo()
        app.onNodeWithTag("pane-card-%demo-1").performClick()
        app.waitUntil(15_000) { app.onAllNodesWithText("Six active panes prepared", substring = true).fetchSemanticsNodes().isNotEmpty() }
        waitForTag("terminalNavAccessoryBar")
        app.onNodeWithTag("controlKeyToolbarToggle").performClick()
        // The toggle hides the accessory bar, so the test waits for zero nodes with its tag
        // instead of asserting straight away.
        app.waitUntil(15_000) { app.onAllNodesWithTag("terminalNavAccessoryBar").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theDemoRefusesSpawnAndKillWithAMessageAndStaysUsable() {
        tryDemo()
        // Each pair is a menu item and the tag of the button that confirms it. After confirming,
        // the read-only message is awaited and dismissed with the same confirm tag, so the next
        // round starts from the plain pane list.
        listOf("Spawn agent" to "spawn-model-sonnet", "Kill" to "termio-alert-confirm").forEach { (item, confirm) ->
            app.onNodeWithTag("pane-overflow-%demo-1").performClick()
            app.onNodeWithText(item).performClick()
            waitForTag(confirm)
            app.onNodeWithTag(confirm).performClick()
            app.waitUntil(15_000) { app.onAllNodesWithText("Demo mode is read-only", substring = true).fetchSemanticsNodes().isNotEmpty() }
            app.onNodeWithTag("termio-alert-confirm").performClick()
        }
        app.onNodeWithTag("demo-exit").performClick()
        waitForTag("login-submit")
    }

    @Test
    fun theDemoTeamShowsAsOneTeam() {
        tryDemo()
        app.onNodeWithTag("tab-projects").performClick()
        waitForTag("projects-list")
        // assertExists fails at once if this exact text is missing; the only wait before it is for
        // the projects list.
        app.onNodeWithText("1 teams · 9 agents").assertExists()
    }
}
