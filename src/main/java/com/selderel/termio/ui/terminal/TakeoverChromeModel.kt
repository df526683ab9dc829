package com.selderel.termio.ui.terminal

/**
 * The complete takeover-chrome model for one pane. Every mutation is one pure
 * transition here, so the show/take/grant/retry contract is testable without Compose.
 *
 * Events:
 *  - [displacedFired]  — this device was displaced.
 *  - [takeOverTapped]  — the user hit "Take over"; only dispatches when not in cooldown.
 *  - [controlGranted]  — control was confirmed; clears the chrome and raises a one-shot
 *    toast iff the pane was displaced or a take was in flight.
 *  - [pendingTimedOut] — no grant arrived in time; re-enable the button.
 *  - [toastConsumed]   — the hand-off toast has been shown; consume it.
 */
data class TakeoverChromeModel(
    val displaced: DisplacedFlavor? = null,
    /** The dialog was backed out of — suppress until displaced again. */
    val dialogDismissed: Boolean = false,
    /** A take was dispatched and not yet confirmed. */
    val pending: Boolean = false,
    /** One-shot: control arrived — show the hand-off toast (consumed after showing). */
    val showToast: Boolean = false,
) {
    /** The tap is inert while the cooldown is active. Enforced here so it's testable,
     *  not just UI-disabled. */
    fun takeOverTapped(cooldownActive: Boolean): Pair<TakeoverChromeModel, Boolean> =
        if (cooldownActive) {
            // Cooldown returns the model unchanged, and false tells the caller not to dispatch a
            // take.
            this to false
        } else {
            // Tapping also dismisses the dialog, so it stays hidden while the take is pending.
            copy(pending = true, dialogDismissed = true) to true
        }

    /**
     * A new displacement cancels any in-flight take and re-shows the dialog, even if it was
     * dismissed before.
     */
    fun displacedFired(e: DisplacedFlavor): TakeoverChromeModel =
        copy(displaced = e, pending = false, dialogDismissed = false)

    /**
     * `displaced` is kept, so only the button re-enables; the pane still counts as displaced.
     */
    fun pendingTimedOut(): TakeoverChromeModel = copy(pending = false)

    /** Control confirmed. All chrome clears; the toast fires when the pane was displaced
     *  or a take was pending. */
    fun controlGranted(): TakeoverChromeModel =
        TakeoverChromeModel(
            showToast = displaced != null || pending,
        )

    fun toastConsumed(): TakeoverChromeModel = copy(showToast = false)
}
