/*
 * A serializable task record whose raw string fields are read through derived properties, with
 * status text mapped to TaskStatus via fromWire.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskItem(
    val id: String,
    val title: String,
    val agentTeam: String = "",
    val status: String = TaskStatus.NEW.wire,
    val result: String? = null,
    val note: String? = null,
    val priority: String? = null,
    val createdBy: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val parentId: String? = null,
    val rollup: TaskRollup? = null,
    val workingPane: String? = null,
    val images: List<String> = emptyList(),
    val taskType: String? = null,
    val tags: List<String> = emptyList(),
) {
    val statusEnum: TaskStatus get() = TaskStatus.fromWire(status)

    val isHighPriority: Boolean get() = priority == "high"

    /**
     * An explicit "demand" type counts as demand; otherwise a top-level item does, unless typed
     * "work", so taskType null with parentId null gives true.
     */
    val isDemand: Boolean get() = taskType == "demand" || (taskType != "work" && parentId == null)

    val hasChildren: Boolean get() = rollup != null

    /**
     * A present rollup's status takes precedence over the item's own status.
     */
    val effectiveStatus: TaskStatus
        get() = rollup?.statusEnum ?: statusEnum

    /**
     * Yields the pane only while in progress and non-blank, otherwise null.
     */
    val deepLinkPane: String?
        get() = if (statusEnum == TaskStatus.IN_PROGRESS && !workingPane.isNullOrBlank()) {
            workingPane
        } else {
            null
        }
}
