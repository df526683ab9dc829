package com.selderel.termio.ui.settings

import androidx.compose.runtime.DisposableEffectResult

import com.selderel.termio.store.LatencyStore

/** Stops the latency store when the settings list leaves composition. */
class LatencyStopEffect(private val latencyStore: LatencyStore) : DisposableEffectResult {
    /**
     * Compose calls this when the owning effect leaves composition or restarts because its keys
     * changed.
     */
    override fun dispose() {
        latencyStore.stop()
    }
}
