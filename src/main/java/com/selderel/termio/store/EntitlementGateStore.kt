package com.selderel.termio.store

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-account StateFlow store for the entitlement renew gate.
 *
 * [accessAllowed] starts NULL (not yet evaluated) and [shouldShowRenewGate] starts FALSE;
 * the gate only shows once access is explicitly reported as not allowed.
 */
class EntitlementGateStore(
    coordinator: AccountResetCoordinator? = null,
    private val prefs: SharedPreferences? = null,
    private val gateDisabledOverride: (() -> Boolean)? = null,
    private val envReader: (String) -> String? = { System.getenv(it) },
) : AccountScopedStore {
    private val _accessAllowed = MutableStateFlow<Boolean?>(null)
    val accessAllowed: StateFlow<Boolean?> = _accessAllowed.asStateFlow()

    private val _gateReason = MutableStateFlow<String?>(null)
    val gateReason: StateFlow<String?> = _gateReason.asStateFlow()

    // Decided by refreshGate(), which applies the isGateDisabled() kill switch.
    private val _shouldShowRenewGate = MutableStateFlow(false)
    val shouldShowRenewGate: StateFlow<Boolean> = _shouldShowRenewGate.asStateFlow()

    /**
     * Runtime kill switch. The override wins when set; otherwise true only when the env var
     * `TERMIO_DISABLE_ENTITLEMENT_GATE` is `1`, or the `termio.disableEntitlementGate`
     * SharedPreferences boolean is true. Both default OFF.
     */
    fun isGateDisabled(): Boolean =
        gateDisabledOverride?.invoke()
            ?: (envReader(DISABLE_ENV_KEY) == "1" ||
                (prefs?.getBoolean(DISABLE_PREFS_KEY, false) ?: false))

    init {
        // With a coordinator, it can drive resetForAccountChange. With none, per-account state is
        // replaced only by the next applyAccessStatus.
        coordinator?.register(this)
    }

    /**
     * Sole entry point for feeding the gate.
     */
    fun applyAccessStatus(accessAllowed: Boolean, gateReason: String?) {
        // Both values are written before refreshGate so the gate decision sees the new status.
        _accessAllowed.value = accessAllowed
        _gateReason.value = gateReason
        refreshGate()
    }

    /**
     * Drops all per-account state on account change.
     */
    override fun resetForAccountChange() {
        _accessAllowed.value = null
        _gateReason.value = null
        refreshGate()
    }

    private fun refreshGate() {
        // Only an explicit false shows the gate. Null (not yet evaluated, or just reset) hides it,
        // and so does the kill switch. The switch is re-read on every refresh, so a change takes
        // effect at the next status update or reset.
        _shouldShowRenewGate.value = !isGateDisabled() && _accessAllowed.value == false
    }

    companion object {
        const val DISABLE_ENV_KEY = "TERMIO_DISABLE_ENTITLEMENT_GATE"
        const val DISABLE_PREFS_KEY = "termio.disableEntitlementGate"
    }
}
