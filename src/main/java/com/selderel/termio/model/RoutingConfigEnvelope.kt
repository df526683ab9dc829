/*
 * Pairs an optional routing config with an optional catalog for serialization.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutingConfigEnvelope(
  val config: RoutingConfig? = null,
  val catalog: RoutingCatalog? = null,
)
