/*
 * Packages every value realTerminalSurfaceEffect needs so it can run as a disposable effect body:
 * invoke supplies the DisposableEffectScope and returns the effect's result unchanged. The
 * MutableState fields are references to the caller's state holders, not copies of their values, so
 * whatever the effect writes to them is seen by the composition that created this object. The
 * plain values, such as isOpen, heightDp and historyLimit, are frozen at construction, and a
 * change in them only reaches the effect through a new instance.
 */
package com.selderel.termio.ui.terminal

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

import com.selderel.termio.network.RelayClient

import kotlinx.coroutines.CoroutineScope

/**
 * Disposable effect body for the terminal surface, forwarding the captured state.
 */
internal class RealTerminalSurfaceLambda30(
    private val holder: RealTerminalHolder,
    private val client: RelayClient,
    private val isOpen: Boolean,
    private val fixedFontSize: Boolean,
    private val density: Density,
    private val paneId: String?,
    private val scope: CoroutineScope,
    private val displaySizePx: MutableState<IntSize>,
    private val holdMirror: MutableState<Boolean>,
    private val heightDp: Float,
    private val appContext: Context,
    private val wallpaperMode: Boolean,
    private val daemonId: Int?,
    private val historyLimit: Int,
    private val showCursor: Boolean,
    private val scrollSensitivity: Float,
    private val rawInputBridge: RawTerminalInputBridge,
    private val displacementCooldownActive: MutableState<Boolean>,
    private val takeoverCooldownDeadlineMs: MutableState<Long>,
    private val takeoverModel: MutableState<TakeoverChromeModel>,
    private val outputReseedNonce: MutableState<Int>,
    private val termState: MutableState<RealTermState>,
) : kotlin.jvm.functions.Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The scope is the only argument not captured; it comes from whoever runs the effect.
     */
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // Whatever result realTerminalSurfaceEffect builds is what gets disposed later, so cleanup
        // belongs in that result, not here.
        return realTerminalSurfaceEffect(
            holder = holder,
            client = client,
            isOpen = isOpen,
            fixedFontSize = fixedFontSize,
            density = density,
            paneId = paneId,
            scope = scope,
            displaySizePx = displaySizePx,
            holdMirror = holdMirror,
            heightDp = heightDp,
            appContext = appContext,
            wallpaperMode = wallpaperMode,
            daemonId = daemonId,
            historyLimit = historyLimit,
            showCursor = showCursor,
            scrollSensitivity = scrollSensitivity,
            rawInputBridge = rawInputBridge,
            displacementCooldownActive = displacementCooldownActive,
            takeoverCooldownDeadlineMs = takeoverCooldownDeadlineMs,
            takeoverModel = takeoverModel,
            outputReseedNonce = outputReseedNonce,
            termState = termState,
            disposableEffectScope = disposableEffectScope,
        )
    }
}
