package com.selderel.termio.ui.subscription

/** Actions the entitlement UI can trigger. */
enum class EntitlementAction {
    UPGRADE,
    MANAGE_SUBSCRIPTION,
    RESTORE_PURCHASE,
    USE_THIS_PHONE,
    GET_MAC_APP,
    MANAGE_DEVICES,
    SIGN_OUT,
    DISMISS,
    RETRY,
    ;

    /**
     * Unknown values return null instead of throwing as valueOf would, so callers must handle
     * unrecognized actions.
     */
    companion object {
        // Case-insensitive match that treats '_' and '-' alike.
        fun fromWire(value: String): EntitlementAction? =
            entries.firstOrNull { it.name.replace('_', '-').equals(value.replace('_', '-'), ignoreCase = true) }
    }
}
