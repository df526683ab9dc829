package com.selderel.termio.store

/**
 * Pure step machine for the first-run onboarding screen.
 *
 * Steps are 0-based: welcome, pair, tips, ready.
 */
object OnboardingFlow {
    const val STEP_WELCOME = 0
    const val STEP_PAIR = 1
    const val STEP_TIPS = 2
    const val STEP_READY = 3
    /**
     * Must stay STEP_READY + 1. Adding a step means updating both, or isLast and next go out of
     * step.
     */
    const val TOTAL_STEPS = 4

    /** Step to advance to; clamped at the ready step. */
    fun next(step: Int): Int = (step + 1).coerceAtMost(STEP_READY)

    /** True once the user is on the final (ready) screen. */
    fun isLast(step: Int): Boolean = step >= STEP_READY

    /** The skip affordance shows only on the pair step. */
    fun showsSkip(step: Int): Boolean = step == STEP_PAIR
}
