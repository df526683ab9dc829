package com.selderel.termio.model

import kotlinx.serialization.json.Json

/** The JSON configuration for relay payloads; keys this client does not know are skipped. */
val termioJson: Json = Json { ignoreUnknownKeys = true }
