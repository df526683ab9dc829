package com.selderel.termio.ui.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Sticky-modifier state holder for the raw Terminal root.
 * All booleans start false; toggles are explicit.
 *
 * One-shot modifiers (Control / Option / Command) follow tap-once → active →
 * tap again to deactivate, or clear after one keystroke via [consumeOneShot].
 *
 * Shift is separate from caps-lock. Shift+Tab is handled in [RawTerminalModifiedSpecialKeys].
 *
 * caps-lock toggles independently; effective uppercase = capsOn XOR shiftOn.
 */
class RawTerminalModifierState {

    /**
     * The set is replaced on every change and never mutated in place, so each write is a new state
     * value that Compose observers see.
     */
    private var oneShotSet by mutableStateOf<Set<RawTerminalOneShotModifier>>(emptySet())
    var shiftOn by mutableStateOf(false); private set
    var fnOn by mutableStateOf(false); private set
    var capsOn by mutableStateOf(false); private set

    fun toggleOneShot(modifier: RawTerminalOneShotModifier) {
        // A toggle adds the modifier when it is absent and removes it when present. Other one-shot
        // modifiers stay as they are.
        oneShotSet = if (modifier in oneShotSet) oneShotSet - modifier else oneShotSet + modifier
    }

    fun isOneShotActive(modifier: RawTerminalOneShotModifier): Boolean =
        modifier in oneShotSet

    fun toggleShift() {
        shiftOn = !shiftOn
        // Only turning Shift on clears Fn. Turning Shift off leaves Fn unchanged.
        if (shiftOn) fnOn = false
    }

    fun toggleFn() {
        // Shift and Fn are mutually exclusive: turning Fn on clears Shift,
        // even if Shift is already held.
        fnOn = !fnOn
        if (fnOn) shiftOn = false
    }

    fun toggleCapsLock() {
        capsOn = !capsOn
    }

    /** Effective uppercase for printable chars: capsOn XOR shiftOn. */
    val effectiveUppercase: Boolean get() = capsOn != shiftOn

    /**
     * Reads + clears one-shot modifiers after one keystroke is sent.
     * Returns a triple of (control, option, command) active flags BEFORE clearing.
     */
    fun consumeOneShot(): Triple<Boolean, Boolean, Boolean> {
        // Flags are captured before the set is cleared, in the fixed order control, option,
        // command.
        val flags = Triple(
            RawTerminalOneShotModifier.CONTROL in oneShotSet,
            RawTerminalOneShotModifier.OPTION in oneShotSet,
            RawTerminalOneShotModifier.COMMAND in oneShotSet,
        )
        // This clears all one-shot modifiers even when none were active. Shift, Fn and caps-lock
        // are left untouched.
        oneShotSet = emptySet()
        return flags
    }
}
