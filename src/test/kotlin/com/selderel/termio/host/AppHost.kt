package com.selderel.termio.host

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selderel.termio.store.RegionResolver

/**
 * What the phone would give the app and Robolectric does not: a keystore, and the relay the person
 * starting the app names, set as Advanced settings' debug relay host preference would be.
 */
object AppHost {
    fun prepare(relayUrl: String?) {
        FakeAndroidKeyStore.install()
        if (relayUrl != null) {
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("termio_region", Context.MODE_PRIVATE)
                .edit().putString(RegionResolver.DEBUG_RELAY_HOST_KEY, relayUrl).commit()
        }
    }
}
