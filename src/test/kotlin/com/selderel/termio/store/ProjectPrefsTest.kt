/*
 * Robolectric tests for ProjectOrderStore and ProjectAliasStore, which keep their state in one
 * shared-preferences file. A new store built over the same preferences reads what an earlier one
 * wrote, which is how the tests check that state survives a restart.
 */
package com.selderel.termio.store

import android.app.Application
import android.content.Context
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.model.SessionRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProjectPrefsTest {
    /**
     * Both tests read and write this one "projects" file, and every store instance built in a test
     * reads the same data.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("projects", Context.MODE_PRIVATE)

    /**
     * Each crew group holds a single session whose crewCreatedAt gives the project a creation
     * time; the pane id is built from that timestamp.
     */
    private fun crew(project: String, createdAt: Long) =
        CrewProjectGroup(project, null, emptyList(), listOf(SessionRow("%$createdAt", project = project, crewCreatedAt = createdAt)))

    /**
     * Agent groups are keyed by "group:" followed by a window id and hold no sessions.
     */
    private fun agents(window: String) = CrewProjectGroup("group:$window", null, emptyList(), emptyList())

    @Test
    fun savedOrderSurvivesARestartAndLeavesAgentGroupsLast() {
        val saved = mutableListOf<List<String>>()
        // Only this first instance has the callback, so saved collects just the orders that this
        // instance reports.
        val first = ProjectOrderStore(prefs).apply { orderDidChange = { saved += it } }
        // A target index past the end moves "group:@7" to the last slot, giving beta, gone,
        // group:@7. The name "gone" matches no group in the list that follows.
        first.move(from = 0, to = 5, currentOrder = listOf("group:@7", "beta", "gone"))
        assertEquals(listOf(listOf("beta", "gone", "group:@7")), saved)

        val groups = listOf(
            agents("@7"), agents("@2"),
            crew("gamma", 1_700_000_000_000), crew("alpha", 1_600_000_000_000), crew("beta", 1_800_000_000_000),
        )
        val restarted = ProjectOrderStore(prefs)
        // beta comes first from the saved order. Crews without a saved slot follow, oldest first:
        // alpha (1.6e12) before gamma (1.7e12). Agent groups come last.
        assertEquals(
            listOf("beta", "alpha", "gamma", "group:@7", "group:@2"),
            restarted.apply(groups).map { it.project },
        )

        restarted.applyRemote(emptyList())
        restarted.applyRemote(listOf("gamma"))
        assertEquals(1, saved.size)
        // The remote order is persisted, so a store built afterwards puts gamma ahead of the
        // earlier saved beta.
        assertEquals("gamma", ProjectOrderStore(prefs).apply(groups).first().project)

        restarted.clear()
        // clear removes the stored order from preferences as well, so a fresh store finds none.
        assertFalse(ProjectOrderStore(prefs).hasCustomOrder)
    }

    @Test
    fun aliasIsTrimmedPersistedAndABlankOneFallsBackToTheRawName() {
        // The alias comes first and the raw project name second; the padding is trimmed before the
        // alias is saved.
        ProjectAliasStore(prefs).setAlias("  Website  ", "web-2")
        val restarted = ProjectAliasStore(prefs)
        assertEquals("Website", restarted.displayName("web-2"))
        assertEquals("api", restarted.displayName("api"))

        // An all-blank alias removes the alias both in memory and in preferences, so the raw name
        // is shown again.
        restarted.setAlias("   ", "web-2")
        assertEquals("web-2", restarted.displayName("web-2"))
        assertEquals("web-2", ProjectAliasStore(prefs).displayName("web-2"))
    }
}
