package com.selderel.termio.store

import android.content.Context
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.termioJson
import com.selderel.termio.ui.subscription.EntitlementStateFixture

object EntitlementCatalog {
    private const val UNKNOWN_ASSET = "states/entitlement_unknown.json"

    /** The `unknown_state` fixture as an [AccountEntitlement]. Null when the asset is missing,
     *  unreadable or fails to decode. */
    fun unknown(context: Context): AccountEntitlement? = runCatching {
        val text = context.assets.open(UNKNOWN_ASSET).bufferedReader().use { it.readText() }
        val f = termioJson.decodeFromString(EntitlementStateFixture.serializer(), text)
        // A fixture with no full entitlement is built as the phone surface with phone access
        // "allowed". presentation is null when the fixture has no "phone" surface.
        f.entitlement ?: AccountEntitlement(
            catalogVersion = f.catalogVersion, state = f.state, surface = "phone",
            phoneAccess = "allowed", presentation = f.surfaces["phone"],
        )
    }.getOrNull()
}
