package com.selderel.termio.store

import android.content.SharedPreferences

/**
 * Preference gating native AskUserQuestion question-card handling.
 */
object AskUserQuestionCardPrefs {
    const val KEY_ENABLED = "askUserQuestionCardsEnabled"
    /**
     * Native cards stay off until setEnabled stores true.
     */
    const val DEFAULT_ENABLED = false
    /**
     * The match is a case-sensitive prefix, so "agent-ask:7" is presented even with native cards
     * off.
     */
    private const val AGENT_ASK_ID_PREFIX = "agent-ask:"

    fun enabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(KEY_ENABLED, DEFAULT_ENABLED)

    fun setEnabled(prefs: SharedPreferences, enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * Agent-ask prompts are presented even when native cards are disabled.
     */
    fun shouldPresent(toolUseId: String, nativeCardsEnabled: Boolean): Boolean =
        nativeCardsEnabled || toolUseId.startsWith(AGENT_ASK_ID_PREFIX)
}
