/*
 * Robolectric tests for settings rules: language persistence and context wrapping, routing-config
 * save and reset against a fake relay, the debug relay-host override, and text ink over
 * wallpapers. The routing tests drive `saveEditingConfig` and `resetToGlobal` with lambdas that
 * record each state change into a `RoutingState`. `RoutingRelay` records every put and serves the
 * last one back on load, so each assertion can compare what was sent with what was reloaded.
 */
package com.selderel.termio.ui.settings

import android.app.Application
import android.content.Context
import com.selderel.termio.BuildConfig
import com.selderel.termio.R
import com.selderel.termio.i18n.AppLanguage
import com.selderel.termio.i18n.LanguageManager
import com.selderel.termio.model.RoutingAgentConfig
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.model.RoutingConfigLoad
import com.selderel.termio.network.RelayApi
import com.selderel.termio.network.RelayError
import com.selderel.termio.store.RegionResolver
import com.selderel.termio.store.RegionStore
import com.selderel.termio.store.unsupported
import com.selderel.termio.ui.designsystem.TermioColors
import com.selderel.termio.ui.designsystem.TermioTokens
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRulesTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun languageChoiceIsPersistedAndAppliedToTheActivityContext() {
        val saved = Locale.getDefault()
        try {
            // The prefs AppContainer gives the manager; the activity's wrap reads its own.
            val prefs = context.getSharedPreferences("termio_language", Context.MODE_PRIVATE)
            val manager = LanguageManager(prefs)
            assertEquals(AppLanguage.SYSTEM, manager.selected)
            // With SYSTEM selected, `wrap` hands back the very same context.
            assertSame(context, LanguageManager.wrap(context))

            manager.setLanguage(AppLanguage.CHINESE_SIMPLIFIED)
            // A fresh manager over the same prefs reads the choice back, which shows it was
            // persisted.
            assertEquals(AppLanguage.CHINESE_SIMPLIFIED, LanguageManager(prefs).selected)
            // Only the wrapped context is localized; the application context still resolves
            // English.
            assertEquals("设置", LanguageManager.wrap(context).getString(R.string.settings_title))
            assertEquals("Settings", context.getString(R.string.settings_title))

            manager.setLanguage(AppLanguage.SYSTEM)
            assertSame(context, manager.wrap(context))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun routingSaveAndResetPutTheConfigThenReloadIt() = runBlocking {
        val api = RoutingRelay()
        val state = RoutingState()
        val edited = RoutingConfig("web", "codex", mapOf("codex" to RoutingAgentConfig(80, "heavy", true)))

        // `coroutineScope` does not return until work launched in `this` finishes, so the
        // assertions see the completed save and reload.
        coroutineScope { saveEditingConfig(scope = this, editingConfig = edited, setSaved = { state.saved = it }, setSaving = { state.saving += it },
            setError = { state.error = it }, client = api, project = "web", setEditing = { state.editing = it },
            setLoading = {}, setGlobal = { state.global = it }, setCatalog = {}, setConfig = { state.config = it }) }
        assertEquals(listOf("web" to edited), api.puts)
        assertEquals(true, state.saved)
        assertEquals(false, state.editing)
        assertNull(state.error)
        // `saving` records each call, so true then false shows that the flag was raised and then
        // lowered.
        assertEquals(listOf(true, false), state.saving)
        // The reloaded draft is the saved config over the catalog's defaults.
        assertEquals("codex", state.config?.main)
        assertEquals(RoutingAgentConfig(80, "heavy", true), state.config?.agents?.get("codex"))
        // The reloaded agents cover every kind in the fallback catalog, not only the one that was
        // edited.
        assertEquals(RoutingCatalog.fallback.agents.map { it.kind }.toSet(), state.config?.agents?.keys)
        // Nothing was put for "*", so the global reload gives the defaults.
        assertEquals(RoutingConfig.defaults("*"), state.global)

        // A refused save keeps the editor open and shows the error.
        api.failure = RelayError.HttpStatus(500)
        val failed = RoutingState()
        coroutineScope { saveEditingConfig(scope = this, editingConfig = edited.copy(main = "cursor"), setSaved = { failed.saved = it },
            setSaving = { failed.saving += it }, setError = { failed.error = it }, client = api, project = "web",
            setEditing = { failed.editing = it }, setLoading = {}, setGlobal = {}, setCatalog = {}, setConfig = { failed.config = it }) }
        assertEquals(false, failed.saved)
        // On failure, `editing` is never set and no reload happens, while `saving` is still
        // lowered.
        assertNull(failed.editing)
        assertNull(failed.config)
        // The error text comes from `RelayError.HttpStatus(500)` thrown by the fake's put.
        assertEquals("Request failed (HTTP 500)", failed.error)
        assertEquals(listOf(true, false), failed.saving)

        // Reset clears the project's own rules, so it follows the global ones again.
        api.failure = null
        var dialog = true
        // The dialog flag starts true so the test can see `resetToGlobal` close it.
        coroutineScope { resetToGlobal(scope = this, config = state.config, confirmDialog = { dialog = it }, setSaving = {},
            setError = { state.error = it }, client = api, project = "web", setSaved = { state.saved = it },
            setEditing = { state.editing = it }, setLoading = {}, setConfig = { state.config = it },
            setGlobal = {}, setCatalog = {}) }
        assertFalse(dialog)
        assertEquals("web", api.puts.last().first)
        assertEquals("claude", api.puts.last().second.main)
        assertTrue(api.puts.last().second.agents.isEmpty())
        // The reset put has empty agents, and the reload fills them from the catalog, which equals
        // the project defaults.
        assertEquals(RoutingConfig.defaults("web").agents, state.config?.agents)
        assertEquals("claude", state.config?.main)
    }

    @Test
    fun debugRelayHostPointsADebugBuildAtAnotherRelay() {
        val prefs = context.getSharedPreferences("region-debug", Context.MODE_PRIVATE)
        val region = RegionStore(prefs)
        val normal = region.resolvedRelayBaseUrl
        // The override below is read only in a debug build, so this test assumes one.
        assertTrue(BuildConfig.DEBUG)

        region.debugRelayHost = "http://10.0.2.2:8787"
        assertEquals("http://10.0.2.2:8787", region.resolvedRelayBaseUrl)
        // A release build never reads the stored host.
        assertEquals(normal, RegionResolver.resolvedRelayBaseUrl(prefs, isDebugBuild = false))

        // Advanced settings stores a cleared field as null: back to the normal relay.
        region.debugRelayHost = null
        // A cleared field is stored as null, which falls back to the normal relay.
        assertEquals(normal, region.resolvedRelayBaseUrl)
    }

    private class RoutingState {
        var saved: Boolean? = null
        var editing: Boolean? = null
        /**
         * Starts non-null so a success visibly clears it and a failure visibly replaces it.
         */
        var error: String? = "earlier error"
        /**
         * Appended to on every `setSaving` call, keeping their order.
         */
        var saving = mutableListOf<Boolean>()
        var config: RoutingConfig? = null
        var global: RoutingConfig? = null
    }

    /** Stores what is put and serves it back, like the relay (defaults when none is stored). */
    private class RoutingRelay : RelayApi by unsupported() {
        val puts = mutableListOf<Pair<String, RoutingConfig>>()
        var failure: Exception? = null

        override suspend fun putRoutingConfig(project: String, config: RoutingConfig): Boolean {
            // Throws before recording, so a failed save leaves `puts` unchanged.
            failure?.let { throw it }
            puts += project to config
            return true
        }

        override suspend fun getRoutingConfig(project: String) = RoutingConfigLoad(
            puts.lastOrNull { it.first == project }?.second ?: RoutingConfig.defaults(project),
            RoutingCatalog.fallback,
        )
    }

    @Test
    fun aLightThemeOverADarkWallpaperWritesInTheLightInkOfTheDarkTheme() {
        // Picks the text colour for a light or dark theme drawn over a surface of given luminance.
        fun ink(dark: Boolean, luminance: Float?) =
            TermioTokens.foregroundForSurface(dark, luminance, TermioColors.fgPrimaryLight, TermioColors.fgPrimaryDark)
        // A light theme over a dark surface (0.3) uses the dark theme's ink; over a bright surface
        // (0.7), or with no luminance known, it keeps the light ink.
        assertEquals(TermioColors.fgPrimaryDark, ink(false, 0.3f))
        assertEquals(TermioColors.fgPrimaryLight, ink(false, 0.7f))
        assertEquals(TermioColors.fgPrimaryLight, ink(false, null))
    }
}
