package com.selderel.termio.store

import com.selderel.termio.model.TaskItem

/** Group a flat task list into 2-level nodes: top-level tasks with their
 *  direct children, keeping the input order. */
fun buildTaskTree(tasks: List<TaskItem>): List<TaskNode> {
    // The !! cannot fail here, because the filter keeps only tasks with a non-null parentId.
    val childrenByParent = tasks.filter { it.parentId != null }.groupBy { it.parentId!! }
    val roots = tasks.filter { it.parentId == null }
    // Orphans (parent not among these tasks): show as roots so nothing vanishes.
    val rootIds = roots.map { it.id }.toSet()
    // Any task whose parent is not a root counts, so grandchildren also surface as roots.
    val orphans = tasks.filter { it.parentId != null && it.parentId !in rootIds }
    // Orphans come after every real root, so input order holds only within each group.
    return (roots + orphans).map { root -> TaskNode(root, childrenByParent[root.id].orEmpty()) }
}
