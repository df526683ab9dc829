package com.selderel.termio.util

/**
 * 分组 / 项目内连接的 MRU 排序选项。
 */
data class MRUSortOptions(
    /** key → MRU 值。 */
    val mru: Map<String, Double>,
    /** 当前激活的分组 key，可为空。 */
    val activeGroupKey: String?,
    /** 是否处于搜索激活状态。 */
    val searchActive: Boolean = false,
)
