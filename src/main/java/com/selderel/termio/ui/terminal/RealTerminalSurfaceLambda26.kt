/*
 * Holds a full argument set for realTerminalSurfaceContent and replays it when called with a
 * Composer and change mask. The flag fields are fixed when the object is built, while composer and
 * changed come fresh from each call. One instance can therefore run the content many times with
 * identical inputs.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.selderel.termio.network.RelayClient

/**
 * Recomposition callback that re-runs the terminal surface content with its captured arguments.
 */
internal class RealTerminalSurfaceLambda26(
    private val client: RelayClient,
    private val paneId: String?,
    private val daemonId: Int?,
    private val widthDp: Float,
    private val isOpen: Boolean,
    private val historyLimit: Int,
    private val attachFontSize: Float,
    private val fixedFontSize: Boolean,
    private val wallpaperMode: Boolean,
    private val onCursorChanged: (Int) -> Unit,
    private val onResize: (Int) -> Unit,
    private val onExit: (Int?) -> Unit,
    private val rawInputBridge: RawTerminalInputBridge,
    private val interactive: Boolean,
    private val modifier: Modifier,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : kotlin.jvm.functions.Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Arguments go by name, so a new parameter of realTerminalSurfaceContent needs a matching
        // field, a constructor parameter and an entry here. The three flag fields are passed apart
        // from the per-call changed value.
        realTerminalSurfaceContent(
            client = client,
            paneId = paneId,
            daemonId = daemonId,
            widthDp = widthDp,
            isOpen = isOpen,
            historyLimit = historyLimit,
            attachFontSize = attachFontSize,
            fixedFontSize = fixedFontSize,
            wallpaperMode = wallpaperMode,
            onCursorChanged = onCursorChanged,
            onResize = onResize,
            onExit = onExit,
            rawInputBridge = rawInputBridge,
            interactive = interactive,
            modifier = modifier,
            changedFlags = changedFlags,
            changedFlags1 = changedFlags1,
            defaultFlags = defaultFlags,
            composer = composer,
            changed = changed,
        )
    }
}
