/*
 * Keeps onboarding and beginner-guide state in SharedPreferences; only completion is also exposed
 * as a flow, while the guide flags are read straight from prefs on every call.
 */
package com.selderel.termio.store

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SharedPreferences-backed onboarding-completion flag, so a returning user
 * skips onboarding on later launches. [markOnboardingComplete] updates both
 * the [onboardingComplete] flow and the stored preference.
 */
class OnboardingStore(private val prefs: SharedPreferences) {
    companion object {
        const val KEY_ONBOARDING_COMPLETE = "claudeBridge.onboardingComplete"
        const val KEY_BEGINNER_GUIDE_ENABLED = "beginnerGuideEnabled"
        const val KEY_BEGINNER_GUIDE_SEEN = "beginnerGuideSeen"
    }

    /**
     * Read from prefs only at construction, so later changes reach this flow only through
     * markOnboardingComplete.
     */
    private val _onboardingComplete = MutableStateFlow(
        prefs.getBoolean(KEY_ONBOARDING_COMPLETE, false),
    )
    val onboardingComplete: StateFlow<Boolean> = _onboardingComplete.asStateFlow()

    fun markOnboardingComplete() {
        _onboardingComplete.value = true
        // The flow updates at once, while apply() writes to disk in the background.
        prefs.edit().putBoolean(KEY_ONBOARDING_COMPLETE, true).apply()
    }

    /**
     * Both keys default to false, so with neither key stored this returns false.
     */
    fun shouldShowBeginnerGuide(): Boolean =
        prefs.getBoolean(KEY_BEGINNER_GUIDE_ENABLED, false) && !prefs.getBoolean(
            KEY_BEGINNER_GUIDE_SEEN,
            false,
        )

    fun markBeginnerGuideSeen() {
        // Once this is set, shouldShowBeginnerGuide returns false whatever the enabled flag says.
        prefs.edit().putBoolean(KEY_BEGINNER_GUIDE_SEEN, true).apply()
    }
}
