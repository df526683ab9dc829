/*
 * Serializable status string with done/total counts, read back as an enum and a text label.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskRollup(
    val status: String = TaskStatus.NEW.wire,
    val done: Int = 0,
    val total: Int = 0,
) {
    val statusEnum: TaskStatus get() = TaskStatus.fromWire(status)
    /**
     * Example: done 3 and total 5 give "3/5 done".
     */
    val label: String get() = "$done/$total done"
}
