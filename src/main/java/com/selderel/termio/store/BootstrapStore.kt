package com.selderel.termio.store

import android.util.Log
import com.selderel.termio.model.BootstrapState
import com.selderel.termio.network.RelayApi
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeout

/**
 * 启动编排 — 从 relay 拉取用户级 ground truth（是否已配对 daemon、是否 Pro）。
 * 三态 phase 把"启动未决"与"失败"从"从未配对"里区分出来。
 * hasPairedDaemon/isPro 在从未就绪时取保守默认 false。
 */
class BootstrapStore(
  private val relayApi: RelayApi,
  coordinator: AccountResetCoordinator,
  private val bootstrapTimeoutMs: Long = BOOTSTRAP_TIMEOUT_MS,
) : AccountScopedStore {

  /** 启动三态：[LOADING] 启动未决 / [LOADED] ground truth 已定 / [FAILED] 解析失败。 */
  enum class Phase { LOADING, LOADED, FAILED }

  /** 启动所需态，写成单个值以便一次连贯读取。 */
  data class UiState(
    val phase: Phase = Phase.LOADING,
    val hasPairedDaemon: Boolean = false,
    val isPro: Boolean = false,
  )

  private val _state = MutableStateFlow(UiState())
  val state: StateFlow<UiState> = _state.asStateFlow()

  // 拉取进行中为 true（[load] 与 [refresh] 皆然）。
  private val _isLoading = MutableStateFlow(false)
  val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

  // Set on a successful pairing; cleared by [clearJustCompletedPairing] and on account change.
  private val _justCompletedPairing = MutableStateFlow(false)
  val justCompletedPairing: StateFlow<Boolean> = _justCompletedPairing.asStateFlow()

  // Bumped on every account change so a fetch started for an earlier account does not write state.
  private val accountGeneration = AtomicInteger(0)

  init {
    /**
     * Registration happens at construction, so an account change can reach resetForAccountChange
     * from the start.
     */
    coordinator.register(this)
  }

  fun markJustCompletedPairing() { _justCompletedPairing.value = true }
  fun clearJustCompletedPairing() { _justCompletedPairing.value = false }

  /** 启动拉取。任一路径（解析/失败/超时）都会清 [isLoading]。*/
  suspend fun load() {
    fetch(keepLoadedSnapshotOnFailure = false)
  }

  /** 刷新拉取：失败时若已 LOADED 则原地保留既有快照。*/
  suspend fun refresh() {
    fetch(keepLoadedSnapshotOnFailure = true)
  }

  /**
   * 拉取 ground truth → LOADED；失败或超时（[bootstrapTimeoutMs]）→ FAILED，但当
   * keepLoadedSnapshotOnFailure 且已 LOADED 时保留既有快照。取消会被重抛。
   */
  private suspend fun fetch(keepLoadedSnapshotOnFailure: Boolean) {
    _isLoading.value = true
    val generation = accountGeneration.get()
    Log.d("TermioBootstrap", "bootstrap: start")
    // Only refresh keeps a LOADED snapshot on failure. Otherwise, unless the account changed
    // meanwhile, the phase becomes FAILED and the current flags are kept, which are false unless a
    // load once succeeded.
    fun surrender(current: UiState): UiState =
      if (generation != accountGeneration.get() ||
        (keepLoadedSnapshotOnFailure && current.phase == Phase.LOADED)) current
      else current.copy(phase = Phase.FAILED)
    // TimeoutCancellationException extends CancellationException, so its catch must stay above the
    // rethrowing one or timeouts would escape as cancellation.
    try {
      val resolved: BootstrapState = withTimeout(bootstrapTimeoutMs) { relayApi.bootstrap() }
      Log.d("TermioBootstrap", "bootstrap: resolved -> LOADED(hasPairedDaemon=${resolved.hasPairedDaemon})")
      // Phase and both flags are replaced in one write, so collectors never see LOADED paired with
      // stale flags.
      if (generation == accountGeneration.get()) {
        _state.value = UiState(Phase.LOADED, resolved.hasPairedDaemon, resolved.isPro)
      }
    } catch (e: TimeoutCancellationException) {
      // 有界：绝不无限期停在 LOADING。超时落 FAILED（绝不默认已配对/Pro）。
      Log.w("TermioBootstrap", "bootstrap: timed out after ${bootstrapTimeoutMs}ms")
      _state.value = surrender(_state.value)
    } catch (e: CancellationException) { // scope 被取消：须重抛（别吞 Job 取消）
      throw e
    } catch (e: Exception) { // 只留 Exception（非 Throwable）：不吞 Error（OOM/StackOverflow）
      Log.w("TermioBootstrap", "bootstrap: ${e.javaClass.simpleName} (${e.message})")
      _state.value = surrender(_state.value)
    } finally {
      // This also runs when cancellation is rethrown, so isLoading never stays stuck at true.
      _isLoading.value = false
    }
  }

  override fun resetForAccountChange() {
    // Returns to LOADING with false flags. isLoading is left for the running fetch's finally to
    // clear.
    accountGeneration.incrementAndGet()
    _state.value = UiState()
    _justCompletedPairing.value = false
  }

  companion object {
    // 启动拉取的超时上限（毫秒）。
    const val BOOTSTRAP_TIMEOUT_MS = 20_000L
  }
}
