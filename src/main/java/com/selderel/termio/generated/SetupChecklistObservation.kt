/*
 * Lists the possible states of one setup predicate. Each `wireValue` is the camelCase string form
 * of that state.
 */
package com.selderel.termio.generated

enum class SetupChecklistObservation(val wireValue: String) {
    UNKNOWN("unknown"),
    BLOCKED("blocked"),
    OBSERVEDFALSE("observedFalse"),
    OBSERVEDTRUE("observedTrue"),
    REVOKED("revoked"),
    SOURCEERROR("sourceError"),
}
