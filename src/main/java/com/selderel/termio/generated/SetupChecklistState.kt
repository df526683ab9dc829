/*
 * Enumerates the states a setup checklist row can take, each paired with its camel-case wire
 * string.
 */
package com.selderel.termio.generated

enum class SetupChecklistState(val wireValue: String) {
    UNKNOWN("unknown"),
    BLOCKED("blocked"),
    ACTIONREQUIRED("actionRequired"),
    INPROGRESS("inProgress"),
    WAITINGEXTERNAL("waitingExternal"),
    COMPLETE("complete"),
    ERROR("error"),
}
