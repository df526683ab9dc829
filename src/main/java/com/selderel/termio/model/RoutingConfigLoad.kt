/*
 * Pairs a routing config with the routing catalog loaded alongside it.
 */
package com.selderel.termio.model

data class RoutingConfigLoad(val config: RoutingConfig, val catalog: RoutingCatalog)
