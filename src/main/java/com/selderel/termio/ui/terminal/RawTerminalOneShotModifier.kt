package com.selderel.termio.ui.terminal

/**
 * One-shot modifier keys that latch then unlatch after one keystroke.
 * Shift, Fn and caps-lock are NOT in this enum; they are tracked separately
 * in [RawTerminalModifierState].
 */
enum class RawTerminalOneShotModifier {
    /**
     * consumeOneShot reports these as a (control, option, command) triple.
     */
    CONTROL,
    OPTION,
    COMMAND,
}
