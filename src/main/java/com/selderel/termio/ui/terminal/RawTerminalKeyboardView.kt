/*
 * Draws an on-screen raw terminal keyboard with Compose and turns each key press into a byte array
 * passed to onSend. One remembered modifier state drives the whole view: it decides the active
 * legend layer and the caps display, and it is read and consumed when keys are sent. Character
 * caps go through sendCap, while action caps go through actionKeycap and modCap. Those either
 * toggle the Shift/Fn layers or the Ctrl/Alt/⌘ one-shot modifiers, or call send for special keys.
 * Both send paths first try a modified special-key sequence and otherwise apply the control and
 * then the option byte transforms.
 */
package com.selderel.termio.ui.terminal

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.testTagId

@Composable
fun RawTerminalKeyboardView(
    onSend: (ByteArray) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    applicationCursorKeys: Boolean = false,
) {
    // remember keeps this single state object across recompositions, so latched layers and pending
    // one-shot modifiers survive redraws; the layer below is derived again from it on every
    // recomposition.
    val modifierState = remember { RawTerminalModifierState() }
    // Shift wins over Fn: with shiftOn and fnOn both true the caps show the SHIFT layer.
    val activeLayer = when {
        modifierState.shiftOn -> RawTerminalActiveLayer.SHIFT
        modifierState.fnOn -> RawTerminalActiveLayer.FN
        else -> RawTerminalActiveLayer.NONE
    }
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Orientation picks both the cap height and the row set, so rotating the device swaps to the
    // other layout rather than rescaling the same one.
    val capHeight = RawTerminalKeyboardTokens.capHeight(isLandscape)
    val rows = if (isLandscape) RawTerminalKeyboardLayout.landscapeRows else RawTerminalKeyboardLayout.portraitRows

    // Bottom padding is zero while top uses TermioSpacing.sm, so the keys run to the bottom edge
    // of the container.
    Column(
        modifier = modifier
            .background(TermioTokens.bgElevated())
            .padding(
                start = RawTerminalKeyboardTokens.padH,
                top = TermioSpacing.sm,
                end = RawTerminalKeyboardTokens.padH,
                bottom = 0.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(RawTerminalKeyboardTokens.gapY),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.term_raw_terminal),
                color = RawTerminalKeyboardTokens.kbdHeaderInk(),
                fontSize = RawTerminalKeyboardTokens.headerTitleFontSize,
            )
            // indication = null gives the Done action no press ripple; the interaction source is
            // remembered so the same one is reused on recomposition.
            Text(
                text = stringResource(R.string.term_done),
                modifier = Modifier
                    .testTagId("rawTerminalKeyboardExit")
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onExit,
                    )
                    .padding(TermioSpacing.xs),
                color = RawTerminalKeyboardTokens.kbdHeaderInk(),
                fontSize = RawTerminalKeyboardTokens.headerActionFontSize,
            )
        }

        // Each placed item carries an integer weight converted to Float, so caps within a row
        // share its width in proportion to their weights after the gapX spacing.
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(RawTerminalKeyboardTokens.gapX),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { placed ->
                    when (val item = placed.item) {
                        is RawTerminalKeyItem.Cap -> {
                            val cap = item.cap
                            // The shift and Fn legends are passed on every cap; which one is
                            // emphasised depends only on activeLayer. onPress sends the cap and
                            // then yields null as the press result.
                            RawTerminalKeycap(
                                text = capDisplay(modifierState, cap),
                                accessibilityLabel = cap.base.accessibilityLabel,
                                shiftLegend = shiftDisplayLabel(cap),
                                fnLegend = cap.fnAlternate?.cornerLabel,
                                layer = activeLayer,
                                height = capHeight,
                                weight = placed.weight.toFloat(),
                                testTag = "rawTerminalKey.${cap.base.accessibilityLabel}",
                                onPress = { sendCap(modifierState, onSend, cap); null },
                            )
                        }
                        is RawTerminalKeyItem.Action -> {
                            // Both lambdas route through send, so special keys and Enter honour
                            // applicationCursorKeys and consume any pending one-shot modifiers.
                            actionKeycap(
                                key = item.action,
                                state = modifierState,
                                capHeight = capHeight,
                                weight = placed.weight.toFloat(),
                                onSendSpecial = { send(modifierState, onSend, applicationCursorKeys, it) },
                                onEnter = { send(modifierState, onSend, applicationCursorKeys, RawTerminalKey.Enter) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RowScope.actionKeycap(
    key: RawTerminalActionKey,
    state: RawTerminalModifierState,
    capHeight: Dp,
    weight: Float,
    onSendSpecial: (RawTerminalKey) -> Unit,
    onEnter: () -> Unit,
) {
    when (key) {
        // Shift and Fn latch a layer, and their highlighted look follows the state. Ctrl, Alt and
        // ⌘ arm a one-shot modifier. Every other branch passes active = false and emits a key.
        RawTerminalActionKey.SHIFT -> modCap(capHeight, weight, "⇧", state.shiftOn, "Shift") { state.toggleShift() }
        RawTerminalActionKey.BACKSPACE -> modCap(capHeight, weight, "⌫", false, "Backspace") { onSendSpecial(RawTerminalKey.Backspace) }
        RawTerminalActionKey.FN -> modCap(capHeight, weight, "Fn", state.fnOn, "Function layer") { state.toggleFn() }
        RawTerminalActionKey.CONTROL -> modCap(capHeight, weight, "Ctrl", state.isOneShotActive(RawTerminalOneShotModifier.CONTROL), "Control") {
            state.toggleOneShot(RawTerminalOneShotModifier.CONTROL)
        }
        RawTerminalActionKey.OPTION -> modCap(capHeight, weight, "Alt", state.isOneShotActive(RawTerminalOneShotModifier.OPTION), "Alt") {
            state.toggleOneShot(RawTerminalOneShotModifier.OPTION)
        }
        RawTerminalActionKey.COMMAND -> modCap(capHeight, weight, "⌘", state.isOneShotActive(RawTerminalOneShotModifier.COMMAND), "Command") {
            state.toggleOneShot(RawTerminalOneShotModifier.COMMAND)
        }
        RawTerminalActionKey.ESCAPE -> modCap(capHeight, weight, "Esc", false, "Escape") { onSendSpecial(RawTerminalKey.Escape) }
        RawTerminalActionKey.TAB -> modCap(capHeight, weight, "Tab", false, "Tab") { onSendSpecial(RawTerminalKey.Tab) }
        RawTerminalActionKey.SPACE -> modCap(capHeight, weight, "Space", false, "Space") { onSendSpecial(RawTerminalKey.Space) }
        RawTerminalActionKey.LEFT -> modCap(capHeight, weight, "←", false, "Left arrow") { onSendSpecial(RawTerminalKey.Left) }
        RawTerminalActionKey.DOWN -> modCap(capHeight, weight, "↓", false, "Down arrow") { onSendSpecial(RawTerminalKey.Down) }
        RawTerminalActionKey.UP -> modCap(capHeight, weight, "↑", false, "Up arrow") { onSendSpecial(RawTerminalKey.Up) }
        RawTerminalActionKey.RIGHT -> modCap(capHeight, weight, "→", false, "Right arrow") { onSendSpecial(RawTerminalKey.Right) }
        RawTerminalActionKey.ENTER -> modCap(capHeight, weight, "⏎", false, "Enter") { onEnter() }
    }
}

/**
 * The test tag is built from description for every action key, not only for modifiers, e.g.
 * "rawTerminalModifier.Left arrow".
 */
@Composable
private fun RowScope.modCap(
    capHeight: Dp,
    weight: Float,
    label: String,
    active: Boolean,
    description: String,
    onClick: () -> Unit,
) {
    RawTerminalKeycap(
        text = label,
        accessibilityLabel = description,
        latched = active,
        height = capHeight,
        weight = weight,
        testTag = "rawTerminalModifier.$description",
        onPress = { onClick(); null },
    )
}

private fun send(
    state: RawTerminalModifierState,
    onSend: (ByteArray) -> Unit,
    applicationCursorKeys: Boolean,
    key: RawTerminalKey,
) {
    // One-shot modifiers are consumed before anything else, so they are cleared even when the
    // special-key table answers or the key yields no bytes. Shift is read, not consumed, because
    // it is a latched layer.
    val oneShot = state.consumeOneShot()
    val modifiedSpecial = RawTerminalModifiedSpecialKeys.resolve(
        key = key,
        shiftOn = state.shiftOn,
        option = oneShot.second,
        control = oneShot.first,
    )
    // A resolved special sequence already encodes the modifiers, so it is sent as is, without the
    // byte transforms below.
    if (modifiedSpecial != null) {
        onSend(modifiedSpecial)
        return
    }
    val bytes = applyOneShotTransforms(key.bytes(false, applicationCursorKeys), oneShot)
    if (bytes.isEmpty()) return
    onSend(bytes)
}

/**
 * Control is applied before option, so with both armed the option transform receives the
 * control-transformed bytes. The triple's first element is control and its second is option; the
 * third is not read here.
 */
private fun applyOneShotTransforms(bytes: ByteArray, oneShot: Triple<Boolean, Boolean, Boolean>): ByteArray {
    var out = bytes
    if (oneShot.first) out = RawTerminalByteTransform.applyControl(out)
    if (oneShot.second) out = RawTerminalByteTransform.applyOption(out)
    return out
}

private fun sendCap(
    state: RawTerminalModifierState,
    onSend: (ByteArray) -> Unit,
    cap: RawTerminalCap,
) {
    val fnTarget = cap.fnAlternate
    // Fn plus a caps-lock alternate only toggles caps lock. It sends nothing and leaves any
    // one-shot modifiers pending.
    if (state.fnOn && fnTarget is RawTerminalFnTarget.ToggleCapsLock) {
        state.toggleCapsLock()
        return
    }
    // On the Fn layer, caps without an Fn alternate send nothing.
    if (state.fnOn && cap.fnAlternate == null) return

    // fnKey is set only when Fn is latched and the alternate is a concrete key.
    val fnKey = if (state.fnOn && fnTarget is RawTerminalFnTarget.Key) fnTarget.key else null
    val shiftKey = cap.shiftAlternate
    // Order of choice: the Fn key, then letters, then the shift alternate, then the base. A letter
    // cap never uses its shiftAlternate, because its case comes from effectiveUppercase instead.
    val bytes = when {
        fnKey != null -> fnKey.bytes()
        cap.base is RawTerminalKey.Letter -> cap.base.bytes(state.effectiveUppercase)
        state.shiftOn && shiftKey != null -> shiftKey.bytes()
        else -> cap.base.bytes()
    }
    // Returning before consumeOneShot means a cap that yields no bytes leaves pending Ctrl/Alt/⌘
    // armed for the next key.
    if (bytes.isEmpty()) return

    val oneShot = state.consumeOneShot()

    // Being a local function, dispatch lets the return inside let end it at once, skipping the
    // transform fallback when the special-key table resolves the Fn key. Shift is passed as false
    // for Fn keys.
    fun dispatch() {
        if (fnKey != null) {
            RawTerminalModifiedSpecialKeys.resolve(
                key = fnKey,
                shiftOn = false,
                option = oneShot.second,
                control = oneShot.first,
            )?.let { onSend(it); return }
        }
        onSend(applyOneShotTransforms(bytes, oneShot))
    }

    dispatch()
}

/**
 * Only caps lock changes the main text, and only for letters; Shift changes the highlighted
 * legend, not this label.
 */
private fun capDisplay(state: RawTerminalModifierState, key: RawTerminalCap): String =
    when {
        key.base is RawTerminalKey.Letter && state.capsOn -> key.base.label
        else -> key.base.baseDisplayLabel
    }

/**
 * A letter with no shift alternate uses its own label as the shift legend; other caps without an
 * alternate return null and show no shift legend.
 */
private fun shiftDisplayLabel(key: RawTerminalCap): String? =
    key.shiftAlternate?.label ?: when (key.base) {
        is RawTerminalKey.Letter -> key.base.label
        else -> null
    }
