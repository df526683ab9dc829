/*
 * Waits for the holder's WebView, derives column and row counts from its size and the attach font
 * size, then hands everything to openRealTerminal. The holder's attachGeneration is compared with
 * this call's generation after each of the first two steps. If a later attach has bumped the
 * counter, this one returns early, so only the newest call opens the terminal.
 */
package com.selderel.termio.ui.terminal

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

import com.selderel.termio.network.RelayClient
import com.selderel.termio.terminal.TerminalMirrorClient

import kotlin.jvm.internal.Ref

/**
 * After WebView mount: await the WebView, measure the attach geometry, then open the mirror
 * unless a newer attach generation has superseded this one.
 */
internal suspend fun realTerminalSurfaceAttach(
    holder: RealTerminalHolder,
    generation: Int,
    widthDp: Float,
    heightDp: Float,
    attachFontSize: Float,
    appContext: Context,
    isOpen: Boolean,
    fixedFontSize: Boolean,
    relayClient: RelayClient,
    paneId: String?,
    geom: RealTerminalFillGeometry.Geometry?,
    daemonId: Int?,
    historyLimit: Int,
    wallpaperMode: Boolean,
    scrollSensitivity: Float,
    client: Ref.ObjectRef<TerminalMirrorClient>,
    rawInputBridge: RawTerminalInputBridge,
    displaySizePx: MutableState<IntSize>,
    holdMirror: MutableState<Boolean>,
    displacementCooldownActive: MutableState<Boolean>,
    takeoverCooldownDeadlineMs: MutableState<Long>,
    takeoverModel: MutableState<TakeoverChromeModel>,
    outputReseedNonce: MutableState<Int>,
    termState: MutableState<RealTermState>,
) {
    val wv = awaitWebView(holder, 250L)
    // Example: this call has generation 3, but while it waited a newer attach set attachGeneration
    // to 4; since 3 != 4, nothing is opened.
    if (holder.attachGeneration != generation) return

    // With no WebView, measured stays null and null viewport sizes are passed on.
    val measured = wv?.let {
        measureAttachGeometry(it, widthDp, heightDp, attachFontSize)
    }
    // Checked again because the generation may have changed while measuring.
    if (holder.attachGeneration != generation) return

    openRealTerminal(
        holder = holder,
        generation = generation,
        appContext = appContext,
        isOpen = isOpen,
        attachFontSize = attachFontSize,
        fixedFontSize = fixedFontSize,
        relayClient = relayClient,
        paneId = paneId,
        geom = geom,
        daemonId = daemonId,
        historyLimit = historyLimit,
        wallpaperMode = wallpaperMode,
        scrollSensitivity = scrollSensitivity,
        client = client,
        rawInputBridge = rawInputBridge,
        displaySizePx = displaySizePx,
        holdMirror = holdMirror,
        displacementCooldownActive = displacementCooldownActive,
        takeoverCooldownDeadlineMs = takeoverCooldownDeadlineMs,
        takeoverModel = takeoverModel,
        outputReseedNonce = outputReseedNonce,
        termState = termState,
        viewportCols = measured?.first,
        viewportRows = measured?.second,
    )
}
