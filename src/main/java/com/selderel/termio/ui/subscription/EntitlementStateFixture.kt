/*
 * Serializable fixture naming an entitlement state; catalog version defaults to 1, surfaces to an
 * empty map, entitlement to null.
 */
package com.selderel.termio.ui.subscription

import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.AccountEntitlementPresentation
import kotlinx.serialization.Serializable

@Serializable
internal data class EntitlementStateFixture(
    val state: String,
    val catalogVersion: Int = 1,
    val surfaces: Map<String, AccountEntitlementPresentation> = emptyMap(),
    val entitlement: AccountEntitlement? = null,
)
