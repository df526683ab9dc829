/*
 * Keeps terminal lines and a status footer in step with successive full-screen snapshots by
 * building a LineBufferDiff.State from its fields, running LineBufferDiff.compute, and copying the
 * Result back into those same fields. applySnapshot works at once on the caller's thread.
 * applySnapshotOffMain computes on diffDispatcher under a mutex, and for COSMETIC body changes it
 * updates only the footer. The body is then deferred until a timer in the attached scope fires or
 * a REAL change arrives. concatenatedText and statusFooter are caches rebuilt on every apply,
 * reset or seed.
 */
package com.selderel.termio.store

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 终端快照 diff 写入 line 列表；换行、滚动、repaint 合并见 [LineBufferDiff]。
 */
class LineBuffer(
    val maxLines: Int = 240,
    private val diffDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val footerEnabled: () -> Boolean = { StatusFooterConfig.enabled },
    private val footerResetHoldFrames: () -> Int = { StatusFooterConfig.footerResetHoldFrames },
    private val cosmeticCoalesceIntervalMs: Long = BODY_COSMETIC_COALESCE_INTERVAL_MS,
) {
    companion object {
        /**
         * 纯展示（COSMETIC）正文重绘的 body apply 合并间隔。
         */
        const val BODY_COSMETIC_COALESCE_INTERVAL_MS = 2_000L
    }

    data class Entry(val id: Long, val text: String)

    private val _lines = mutableListOf<Entry>()
    val lines: List<Entry> get() = _lines

    // Passed into each State and replaced from each Result; seedFromCache sets it to the last
    // seeded entry's id and reset sets it to 0.
    private var nextId: Long = 0L

    // 纯展示重绘延迟 apply：连续同类型 COSMETIC 只合并到最新快照，
    // 由封顶调度 [coalesceScope] 超时后统一应用。
    private var coalesceScope: CoroutineScope? = null
    private var cosmeticJob: Job? = null
    // Each newer deferred snapshot overwrites the older one, so only the latest of a burst is ever
    // diffed into the body.
    private var pendingCosmeticSnapshot: String? = null
    /**
     * Called after a deferred COSMETIC snapshot has been applied; caller should notify UI once.
     */
    var onCoalescedApply: (() -> Unit)? = null

    // Serialises applySnapshotOffMain and adoptPendingCosmetic, so one of them never builds a
    // State from fields the other is about to replace.
    private val offMainApplyGate = Mutex()
    val concatenatedText: String get() = concatenatedTextCache
    val statusFooter: List<String> get() = statusFooterCache

    // Footer 的决策在 [LineBufferDiff.resolveFooter]。
    // 本字段用于拉取时拼接 concatenatedText 快照。
    private var statusFooterCache: List<String> = emptyList()
    private var concatenatedTextCache: String = ""

    // Post-reset hold：reset 后的帧跳过 footer 检测，延长保护期覆盖状态行缺失窗口。
    private var postResetHold = 0
    private var previousLines = emptyList<String>()
    private var previousVolatile = emptyList<Boolean>()
    // Holds the hold count returned by footer resolution, which is fed back in on the next frame.
    private var noVolatileStreak = 0
    private var repaintStreak = 0

    fun attachCoalesceScope(scope: CoroutineScope) {
        coalesceScope = scope
    }

    fun detachCoalesceScope() {
        cosmeticJob?.cancel()
        cosmeticJob = null
        pendingCosmeticSnapshot = null
        coalesceScope = null
    }

    fun applySnapshot(snapshot: String) {
        // 已延后的 COSMETIC 快照在下一次快照到达时先应用。
        pendingCosmeticSnapshot?.let {
            LineBufferDiff.compute(makeState(it))?.let { applyResult(it) }
        }
        clearPendingCosmetic()

        val result = LineBufferDiff.compute(makeState(snapshot)) ?: return
        applyResult(result)
    }

    /** 在 [diffDispatcher] 上计算 diff，经 [offMainApplyGate] 串行化后应用。 */
    suspend fun applySnapshotOffMain(snapshot: String) {
        offMainApplyGate.withLock {
            val result = withContext(diffDispatcher) { LineBufferDiff.compute(makeState(snapshot)) }
            // A null result applies nothing and drops any deferred COSMETIC snapshot without
            // applying it.
            if (result == null) {
                clearPendingCosmetic()
                return@withLock
            }
            if (result.bodyChange == LineBufferDiff.BodyChange.COSMETIC) {
                // 纯展示重绘：先只更新 footer，正文快照延后合并应用。
                applyFooterOnly(result)
                pendingCosmeticSnapshot = snapshot
                // An active timer is not restarted, so the interval counts from the first
                // deferral. Snapshots at 0, 500 and 1500 ms are applied once, at 2000 ms, using
                // the 1500 ms snapshot.
                scheduleCosmeticAdoption()
                return@withLock
            }
            if (result.bodyChange != LineBufferDiff.BodyChange.REAL) {
                clearPendingCosmetic()
                applyResult(result)
                return@withLock
            }
            // The first result was diffed against a body without the pending snapshot. So the
            // pending one is applied first and the REAL snapshot is diffed again, and the first
            // result is discarded.
            val pendingSnapshot = pendingCosmeticSnapshot
            if (pendingSnapshot != null) {
                val pendingResult = withContext(diffDispatcher) {
                    LineBufferDiff.compute(makeState(pendingSnapshot))
                }
                pendingResult?.let { applyResult(it) }
                val realResult = withContext(diffDispatcher) {
                    LineBufferDiff.compute(makeState(snapshot))
                }
                clearPendingCosmetic()
                realResult?.let { applyResult(it) }
                return@withLock
            }
            clearPendingCosmetic()
            applyResult(result)
        }
    }

    fun seedFromCache(entries: List<Entry>) {
        // Only the newest maxLines entries are kept. With 300 entries and maxLines 240, entries 60
        // to 299 are used, copied so the caller's list is not aliased.
        val tail = if (entries.size > maxLines) {
            entries.subList(entries.size - maxLines, entries.size).toList()
        } else {
            entries.toList()
        }
        _lines.clear()
        _lines.addAll(tail)
        previousLines = tail.map { it.text }
        // Every seeded line starts out non-volatile.
        previousVolatile = List(tail.size) { false }
        nextId = tail.lastOrNull()?.id ?: 0L
        concatenatedTextCache = tail.joinToString("\n") { it.text }
        statusFooterCache = emptyList()
        noVolatileStreak = 0
        repaintStreak = 0
        postResetHold = 0
    }

    // With preserveFooter, the footer, both streaks and the footer-only text survive, and a hold
    // of footerResetHoldFrames frames begins. Without it, all footer state is cleared.
    fun reset(preserveFooter: Boolean = false) {
        _lines.clear()
        previousLines = emptyList()
        previousVolatile = emptyList()
        nextId = 0
        if (preserveFooter) {
            postResetHold = footerResetHoldFrames()
            concatenatedTextCache = statusFooterCache.joinToString("\n")
        } else {
            statusFooterCache = emptyList()
            noVolatileStreak = 0
            repaintStreak = 0
            postResetHold = 0
            concatenatedTextCache = ""
        }
        clearPendingCosmetic()
    }

    // _lines is copied because applyResult clears and refills it, and the diff may run on another
    // dispatcher.
    internal fun makeState(snapshot: String) = LineBufferDiff.State(
        snapshot,
        previousLines,
        previousVolatile,
        _lines.toList(),
        nextId,
        maxLines,
        footerEnabled(),
        repaintStreak,
    )

    private fun applyResult(result: LineBufferDiff.Result) {
        _lines.clear()
        _lines.addAll(result.lines)
        previousLines = result.previousLines
        previousVolatile = result.previousVolatile
        nextId = result.nextId
        // The footer is resolved before the text cache is built, and the cache joins the body
        // lines followed by the footer with newlines.
        val (footer, hold) = resolveFooterWithHold(result.statusFooter, result.bodyChange)
        statusFooterCache = footer
        noVolatileStreak = hold
        repaintStreak = result.repaintStreak
        concatenatedTextCache = (result.lines.map { it.text } + footer).joinToString("\n")
    }

    private fun resolveFooterWithHold(
        projected: List<String>,
        bodyChange: LineBufferDiff.BodyChange,
    ): Pair<List<String>, Int> {
        val enabled = footerEnabled()
        // With hold 3 and no projected footer, frames one to three keep the cached footer and
        // streak while counting down to 0, and frame four takes the normal path. While the footer
        // is disabled, the hold is neither used nor decremented.
        if (enabled && postResetHold > 0) {
            if (projected.isNotEmpty()) {
                // 状态行已回来 → 终止 hold，移交 normal 路径逐帧 observe。
                postResetHold = 0
                return Pair(projected, 0)
            }
            postResetHold--
            return Pair(statusFooterCache, noVolatileStreak)
        }
        return LineBufferDiff.resolveFooter(projected, statusFooterCache, bodyChange, noVolatileStreak, enabled)
    }

    /** 仅应用 Footer；正文快照留待合并调度或下一次快照应用。 */
    private fun applyFooterOnly(result: LineBufferDiff.Result) {
        // Always reported as COSMETIC, since only the footer is being taken from this result.
        val (footer, hold) = resolveFooterWithHold(result.statusFooter, LineBufferDiff.BodyChange.COSMETIC)
        statusFooterCache = footer
        noVolatileStreak = hold
        repaintStreak = result.repaintStreak
        // The body is still the previously applied one, because the deferred snapshot has not been
        // applied.
        concatenatedTextCache = (_lines.map { it.text } + footer).joinToString("\n")
    }

    private fun clearPendingCosmetic() {
        pendingCosmeticSnapshot = null
        cosmeticJob?.cancel()
        cosmeticJob = null
    }

    private fun scheduleCosmeticAdoption() {
        if (cosmeticJob?.isActive == true) return
        // Without an attached scope no timer runs, and the pending snapshot waits for a later
        // apply call.
        val scope = coalesceScope ?: return
        cosmeticJob = scope.launch {
            delay(cosmeticCoalesceIntervalMs)
            adoptPendingCosmetic()
        }
    }

    private suspend fun adoptPendingCosmetic() {
        // The callback runs only after the lock is released. Either early return leaves the whole
        // function and so skips it.
        var applied = false
        offMainApplyGate.withLock {
            val snapshot = pendingCosmeticSnapshot ?: return
            pendingCosmeticSnapshot = null
            val result = withContext(diffDispatcher) {
                LineBufferDiff.compute(makeState(snapshot))
            } ?: return
            applyResult(result)
            applied = true
        }
        if (applied) {
            onCoalescedApply?.invoke()
        }
    }
}
