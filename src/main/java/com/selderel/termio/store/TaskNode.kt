package com.selderel.termio.store

import com.selderel.termio.model.TaskItem

/** A top-level task together with its direct children. */
data class TaskNode(val task: TaskItem, val children: List<TaskItem>)
