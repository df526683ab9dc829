package com.selderel.termio.ui.panes

/**
 * 选中 pane 的抖动容忍：连续未出现达到阈值才 deselect。
 *
 * 纯数据计算，不碰 UI / 状态机；副作用由调用方负责。
 */
object PaneSelectionHysteresis {
    /**
     * The pane must be missing from both sources three times in a row. Streaks 1 and 2 keep it
     * selected, and the third deselects it.
     */
    const val MISSING_STREAK_THRESHOLD = 3

    /**
     * 评估一拍：选中 pane 在 (presentInLivePanes, presentInSessionsBoard) 双端都缺 → 累加连续未
     * 出现计数，达阈值 ≥ [MISSING_STREAK_THRESHOLD] 即 shouldDeselect=true；任一端出现 → reset 为 0。
     *
     * @param previousMissingStreak 上一拍的 missingStreak。
     * @return 新 missingStreak + 是否达阈值触发 deselect。
     */
    fun evaluate(
        presentInLivePanes: Boolean,
        presentInSessionsBoard: Boolean,
        previousMissingStreak: Int,
    ): Result {
        if (presentInLivePanes || presentInSessionsBoard) return Result(missingStreak = 0, shouldDeselect = false)
        // The streak has no cap, so every later miss keeps shouldDeselect true until a presence
        // resets it to 0.
        val next = previousMissingStreak + 1
        return Result(missingStreak = next, shouldDeselect = next >= MISSING_STREAK_THRESHOLD)
    }

    /**
     * @property missingStreak 喂回下次 evaluate 的 previousMissingStreak（reset → 0）。
     * @property shouldDeselect 是否已达阈值、应当 deselect。
     */
    data class Result(val missingStreak: Int, val shouldDeselect: Boolean)
}
