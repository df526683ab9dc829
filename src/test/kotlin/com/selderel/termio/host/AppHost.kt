package com.selderel.termio.host

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selderel.termio.store.RegionResolver
import com.selderel.termio.util.AppForegroundState
import org.robolectric.shadows.ShadowServiceManager

/**
 * What the phone would give the app and Robolectric does not: a keystore, and the relay the person
 * starting the app names, set as Advanced settings' debug relay host preference would be. The
 * phone has no system credential service, so Credential Manager takes the provider the manifest
 * names (the Google account stand-in, stubs/google-credentials).
 */
object AppHost {
    fun prepare(relayUrl: String?) {
        FakeAndroidKeyStore.install()
        // A new process starts in the foreground; Robolectric keeps this flag from the last test's
        // process, whose activity went to the background.
        AppForegroundState.set(true)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        if (relayUrl != null) {
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("termio_region", Context.MODE_PRIVATE)
                .edit().putString(RegionResolver.DEBUG_RELAY_HOST_KEY, relayUrl).commit()
        }
    }
}
