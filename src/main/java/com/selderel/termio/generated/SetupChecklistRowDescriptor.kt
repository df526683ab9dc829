/*
 * Holds one setup checklist row's settings as a data class with read-only properties, so rows
 * compare by value and can be copied with changes.
 */
package com.selderel.termio.generated

data class SetupChecklistRowDescriptor(
    val id: String,
    val required: Boolean,
    val conditional: Boolean,
    val visibilityKey: SetupChecklistVisibilityKey,
    val titleKey: String,
    val predicateKey: SetupChecklistPredicateKey,
    val actionKey: SetupChecklistActionKey,
    val source: String,
    val refresh: List<String>,
    val stateDetailKeys: Map<SetupChecklistState, String>,
)
