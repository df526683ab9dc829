package com.selderel.termio.host

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.selderel.termio.store.RegionResolver
import com.selderel.termio.stubs.playbilling.PlayBillingStandIn
import com.selderel.termio.stubs.relay.RelayStub
import com.selderel.termio.stubs.relay.startRelayStub
import com.selderel.termio.util.AppForegroundState
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * What the phone would give the app and Robolectric does not: a keystore, and the relay the person
 * starting the app names, set as Advanced settings' debug relay host preference would be. The
 * phone has no system credential service, so Credential Manager takes the provider the manifest
 * names (the Google account stand-in, stubs/google-credentials). Its Play Store is the billing
 * stand-in in stubs/play-billing, offering what [playStore] has published.
 */
object AppHost {
    /**
     * installPlayStore assigns a new instance on every prepare, so each test sees only what it
     * publishes itself; reading this before the first prepare throws
     * UninitializedPropertyAccessException.
     */
    lateinit var playStore: PlayBillingStandIn

    fun prepare(relayUrl: String?) {
        // install returns early once the provider is registered, so later prepare calls in the
        // same JVM keep the first provider and its key map.
        FakeAndroidKeyStore.install()
        startInitializationProvider()
        installPlayStore()
        // A new process starts in the foreground; Robolectric keeps this flag from the last test's
        // process, whose activity went to the background.
        AppForegroundState.set(true)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // A null relay writes nothing, so the preference keeps whatever value it already holds.
        if (relayUrl != null) {
            // commit is synchronous, so the host preference is written before the activity is
            // launched and reads it.
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("termio_region", Context.MODE_PRIVATE)
                .edit().putString(RegionResolver.DEBUG_RELAY_HOST_KEY, relayUrl).commit()
        }
    }

    /** The Play Store app, whose billing service the Play Billing Library finds and binds to. */
    private fun installPlayStore() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = ComponentName(PlayBillingStandIn.PACKAGE, PlayBillingStandIn::class.java.name)
        shadowOf(app.packageManager).apply {
            // Installing the package lets the package manager resolve the service; the intent
            // filter lets an implicit bind with PlayBillingStandIn.ACTION resolve to it.
            installPackage(PackageInfo().apply { packageName = service.packageName })
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(PlayBillingStandIn.ACTION))
        }
        playStore = PlayBillingStandIn()
        // Robolectric hands playStore as the binder only for a bind intent equal to this one, with
        // this action, package and component.
        val bind = Intent(PlayBillingStandIn.ACTION).setPackage(service.packageName).setComponent(service)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, playStore)
    }

    /**
     * A phone starts the manifest's androidx.startup provider with the process, which hands
     * ProcessLifecycleOwner the app's activities. Robolectric keeps static state from the last
     * test's process: the initializer and the process lifecycle's counts start afresh here.
     */
    private fun startInitializationProvider() {
        // Clearing the private singleton makes the next startup build a fresh AppInitializer, so
        // initializers run again instead of counting as done from an earlier test; a renamed field
        // makes getDeclaredField throw NoSuchFieldException.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val owner = ProcessLifecycleOwner.get()
        // These are a fresh process's values: nothing started or resumed, and pause and stop
        // counted as already sent, so the first activity start moves the process lifecycle up
        // again.
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        // The provider is set up under this authority, and it runs the initializers as the
        // manifest's provider would at process start.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.selderel.termio.androidx-startup")
    }
}

/** A test's relay: the stand-in on a free loopback port, set as the app's relay before the app starts. */
class RelayStandIn : ExternalResource() {
    lateinit var stub: RelayStub
    /**
     * Valid only after before() has started the stub; the port is the one the stub actually bound.
     */
    val url: String get() = "http://127.0.0.1:${stub.port}"

    override fun before() {
        // Port 0 lets the stub take any free port, so parallel or repeated runs don't collide.
        stub = startRelayStub(0)
        // prepare runs after the stub has started, so the stored URL carries the real port.
        AppHost.prepare(url)
    }

    override fun after() = stub.close()
}
