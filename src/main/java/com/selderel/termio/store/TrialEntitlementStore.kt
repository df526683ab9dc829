/*
 * Holds the current account's trial entitlement and the trial notice to show, both as state flows.
 * refresh loads from the source and guards each result with the account and a request counter, so
 * a stale load never overwrites newer state. Load failures that last past a debounce window switch
 * to the fallback with phone access allowed. Dismissed notices are stored as per-account,
 * per-trial receipts in preferences and then reported to the source. resetForAccountChange bumps
 * the counter and clears everything, which invalidates any refresh still in flight.
 */
package com.selderel.termio.store

import android.content.SharedPreferences
import com.selderel.termio.model.AccountEntitlement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TrialEntitlementStore(
    private val source: AccountEntitlementSource?,
    private val prefs: SharedPreferences,
    coordinator: AccountResetCoordinator? = null,
    private val unknownFallback: AccountEntitlement? = null,
    private val nowMs: () -> Long = System::currentTimeMillis,
) : AccountScopedStore {
    private val _entitlement = MutableStateFlow<AccountEntitlement?>(null)
    val entitlement: StateFlow<AccountEntitlement?> = _entitlement.asStateFlow()

    private val _notice = MutableStateFlow<TrialNotice?>(null)
    val notice: StateFlow<TrialNotice?> = _notice.asStateFlow()

    private var account: String? = null
    /**
     * Incremented by each refresh and each reset; a refresh applies its result only while its own
     * number is still the latest.
     */
    private var refreshSequence = 0L
    /**
     * Time of the first load failure in the current run of failures; cleared by any successful
     * load or by a reset.
     */
    private var unknownFailureStartedAtMs: Long? = null

    init {
        coordinator?.register(this)
    }

    /** Loads the entitlement for [login]. A failed refresh fails open once the debounce has passed. */
    suspend fun refresh(login: String?) {
        account = login
        val request = ++refreshSequence
        // Cancellation is rethrown so the coroutine still stops; any other exception counts as a
        // failed load.
        val loaded = try { source?.load() } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
        if (loaded == null) {
            if (account == login && request == refreshSequence) {
                // Example: failures at 0 ms and 4000 ms leave the entitlement untouched, and a
                // failure at 12000 ms is past the 10000 ms window, so it applies the fallback.
                val unknownAt = unknownFailureStartedAtMs ?: nowMs().also { unknownFailureStartedAtMs = it }
                val firstFailure = nowMs() - unknownAt < UNKNOWN_DEBOUNCE_MS
                if (!firstFailure) {
                    // A failed first authentication has no previous value, so
                    // only the fallback data is admitted.
                    _entitlement.value = (_entitlement.value ?: unknownFallback)?.copy(
                        phoneAccess = "allowed",
                        presentation = unknownFallback?.presentation ?: _entitlement.value?.presentation,
                    )
                }
                _notice.value = null
            }
            return
        }
        unknownFailureStartedAtMs = null
        var next: AccountEntitlement = loaded
        // A loaded entitlement without a presentation borrows the fallback's presentation and is
        // then also marked as allowed.
        if (next.presentation == null && unknownFallback?.presentation != null) {
            next = next.copy(phoneAccess = "allowed", presentation = unknownFallback.presentation)
        }
        // User data cannot cross the awaited load or notice mutation.
        if (account != login || request != refreshSequence) return

        // When a receipt for this notice already exists locally, the source is told again so its
        // pending notice catches up; a failed call keeps the loaded value.
        noticeKind(next.trial.pendingNotice)?.let { notice ->
            if (prefs.getBoolean(receiptKey(login, next.trial.startedAt, notice), false)) {
                next = try { source?.markNoticeSeen(notice.wireName) ?: next } catch (error: CancellationException) { throw error } catch (_: Exception) { next }
            }
        }
        if (account != login || request != refreshSequence) return
        _entitlement.value = next
        _notice.value = nextNotice(next, login)
    }

    /** Clear locally before the requested server receipt completes. */
    suspend fun dismissNotice() {
        val notice = _notice.value ?: return
        val trial = _entitlement.value?.trial ?: return
        val login = account ?: return
        // The receipt is written first so nextNotice below already hides this notice, even if the
        // source call then fails.
        prefs.edit().putBoolean(receiptKey(login, trial.startedAt, notice), true).apply()
        _notice.value = nextNotice(_entitlement.value!!, login)
        val synced = try { source?.markNoticeSeen(notice.wireName) } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
        if (synced != null && account == login) {
            _entitlement.value = synced
            _notice.value = nextNotice(synced, login)
        }
    }

    /** An expired trial cannot use the active-state notice-dismissal path. */
    suspend fun acknowledgeEndedNotice() {
        val login = account ?: return
        val current = _entitlement.value ?: return
        // Acknowledges only an expired trial whose pending notice is the ended notice, and only
        // once per receipt key.
        if (current.trial.phase != "expired" || current.trial.pendingNotice != TrialNotice.ENDED.wireName) return
        val key = receiptKey(login, current.trial.startedAt, TrialNotice.ENDED)
        if (prefs.getBoolean(key, false)) return
        prefs.edit().putBoolean(key, true).apply()
        val synced = try { source?.markNoticeSeen(TrialNotice.ENDED.wireName) } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
        if (synced != null && account == login) _entitlement.value = synced
    }

    override fun resetForAccountChange() {
        refreshSequence += 1L
        account = null
        _entitlement.value = null
        _notice.value = null
        unknownFailureStartedAtMs = null
    }

    private fun nextNotice(value: AccountEntitlement, login: String?): TrialNotice? {
        // Notices surface only for an active trial, and a notice that already has a stored receipt
        // is suppressed.
        if (value.trial.state != "active") return null
        val next = noticeKind(value.trial.pendingNotice) ?: return null
        return next.takeIf { !prefs.getBoolean(receiptKey(login, value.trial.startedAt, it), false) }
    }

    private fun noticeKind(wireName: String?) =
        TrialNotice.entries.firstOrNull { it.wireName == wireName }

    /**
     * Receipts are scoped to the login, the trial start and the notice name, so a new trial start
     * gets its notices again.
     */
    private fun receiptKey(login: String?, startedAt: String?, notice: TrialNotice) =
        "trial-notice:${login}:${startedAt.orEmpty()}:${notice.name}"

    companion object {
        const val UNKNOWN_DEBOUNCE_MS = 10_000L
    }
}
