/*
 * Holds a relay account epoch; as an inline serializable class it encodes as its bare string.
 */
package com.selderel.termio.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class RelayAccountEpoch(val raw: String)
