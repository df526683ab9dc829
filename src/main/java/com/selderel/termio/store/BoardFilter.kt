/*
 * Each filter decides by task status alone; NEEDS_YOU passes only WORKER_DONE, IN_PROGRESS only
 * IN_PROGRESS.
 */
package com.selderel.termio.store

import com.selderel.termio.model.TaskStatus

enum class BoardFilter {
  ALL, NEEDS_YOU, IN_PROGRESS;

  fun shows(status: TaskStatus): Boolean = when (this) {
    ALL -> true
    NEEDS_YOU -> status == TaskStatus.WORKER_DONE
    IN_PROGRESS -> status == TaskStatus.IN_PROGRESS
  }
}
