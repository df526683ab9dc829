/*
 * Hosts the Compose UI and ties an AppContainer's lifetime to the activity. onCreate builds a
 * container and stores it both in the container field and in a remembered Compose state. enterDemo
 * and exitDemo stop the current PaneStore, build a replacement and write it to both places, so
 * lifecycle callbacks and the UI see the same instance. Notification taps arrive through the
 * launch intent or onNewIntent; routePushIntent logs them and hands the routed payload to
 * PushManager.
 */
package com.selderel.termio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.lifecycleScope
import com.selderel.termio.di.AppContainer
import com.selderel.termio.i18n.LanguageManager
import com.selderel.termio.push.PushManager
import com.selderel.termio.push.PushRouter
import com.selderel.termio.telemetry.TelemetryClient
import com.selderel.termio.telemetry.TelemetryMetaValue
import com.selderel.termio.ui.TermioApp
import com.selderel.termio.util.LeakWatch
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // DI container; owns the PaneStore lifecycle
    private var container: AppContainer? = null

    override fun attachBaseContext(newBase: Context) {
        // The activity's base context is the one LanguageManager.wrap returns, so it is already in
        // place when onCreate runs.
        super.attachBaseContext(LanguageManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Enable edge-to-edge display
        enableEdgeToEdge()

        val appContainer = AppContainer(applicationContext, false).also { container = it }
        // A non-null bundle means the activity is being recreated and its launch intent was
        // already routed, so skipping it avoids delivering the same notification twice.
        if (savedInstanceState == null) {
            routePushIntent(intent)
        }

        // Compose UI - provide container to TermioApp
        setContent {
            // Keeping the container in state lets enterDemo and exitDemo swap it: assigning value
            // recomposes TermioApp with the new instance, and remember keeps the state across
            // recompositions.
            val currentContainer = remember { mutableStateOf(appContainer) }

            // Expose testTag values as resource ids so UI tests can
            // find tagged nodes.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { testTagsAsResourceId = true }
            ) {
                TermioApp(
                    container = currentContainer.value,
                    onTryDemo = { enterDemo(currentContainer) },
                    onExitDemo = { exitDemo(currentContainer) }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-pick the fastest relay endpoint when coming back to the foreground.
        val container = container ?: return
        // lifecycleScope cancels the refresh if the activity is destroyed before it finishes.
        lifecycleScope.launch {
            container.refreshRelayLatencyWinner()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        container?.paneStore?.let {
            // Release the PaneStore before dropping the container and watch it for leaks.
            it.stop()
            LeakWatch.watch(
                it,
                "PaneStore should be GC-able after MainActivity.onDestroy",
            )
        }
        container = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this notification rather
        // than the original launch intent.
        setIntent(intent)
        routePushIntent(intent)
    }

    private fun routePushIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        // An intent carrying none of the three push extras is an ordinary launch, so it is neither
        // logged nor routed.
        if (
            !intent.hasExtra("push_type") &&
            !intent.hasExtra("push_paneId") &&
            !intent.hasExtra("push_agentSlug")
        ) {
            return
        }

        val payload = com.selderel.termio.push.PushIntent.payloadFromExtras(
            type = intent.getStringExtra("push_type"),
            paneId = intent.getStringExtra("push_paneId"),
            agentSlug = intent.getStringExtra("push_agentSlug"),
        )

        // Log the notification bucket before the payload is routed.
        val notifKind = com.selderel.termio.telemetry.AnalyticsTaxonomyBuckets
            .notificationKind(payload["type"], hasPaneId = payload["paneId"] != null)
        TelemetryClient.log(
            eventKind = "notification_opened",
            meta = mapOf(
                "notif_type" to TelemetryMetaValue.Str(notifKind),
            ),
        )

        val push = PushManager.require()

        push.deliver(PushRouter.route(payload))
    }

    private fun enterDemo(containerState: MutableState<AppContainer>) {
        // The shown container's store is stopped before its replacement is built; the field is
        // then pointed at the new container so onResume and onDestroy act on it.
        containerState.value.paneStore.stop()

        val newContainer = AppContainer(
            context = applicationContext,
            demoMode = true,
        ).also { container = it }

        // Demo 模式从第一个 tab 进入。
        newContainer.initialTab = 0
        // Demo 模式跳过首启引导。
        newContainer.debugSkipOnboarding = true

        containerState.value = newContainer
    }

    private fun exitDemo(containerState: MutableState<AppContainer>) {
        containerState.value.paneStore.stop()

        // The mode argument is omitted here, so AppContainer's default applies.
        val exitContainer = AppContainer(applicationContext).also {
            container = it
        }

        containerState.value = exitContainer
    }
}
