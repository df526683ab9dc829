package com.selderel.termio.model

/// 某条已发送条目的冻结快照：发送时刻、冻结时的已用秒数与原始快照文本。
data class FrozenEntry(
    val id: String,
    val sentAtMs: Long,
    val frozenElapsedSec: Double,
    val rawSnapshot: String,
)
