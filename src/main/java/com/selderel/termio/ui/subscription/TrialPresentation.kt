package com.selderel.termio.ui.subscription

/** Which trial state the subscription UI presents. */
enum class TrialPresentation {
    /**
     * NONE: the subscription UI presents no trial state.
     */
    NONE,
    START,
    ACTIVE,
    TWO_DAYS,
    LAST_DAY,
    ENDED,
    BLOCKED,
    UPGRADED,
}
