/*
 * Models a serializable plan comparison matrix of tier columns, scope sections and feature rows,
 * with optional trial and upgrade info; defaulted fields may be absent from JSON. rowsInScope
 * keeps rows whose scope matches exactly, in order.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * 套餐对照表：数据驱动矩阵，无硬编码行/列。
 */
@Serializable
data class PlanTable(
    val schemaVersion: Int = 1,
    /** 文案语言，默认 en */
    val language: String = "en",
    /** 列（套餐档位） */
    val tiers: List<PlanTier> = emptyList(),
    /** 范围（分区） */
    val scopes: List<PlanScope> = emptyList(),
    /** 特性行 */
    val rows: List<PlanRow> = emptyList(),
    /** 试用信息，可为空 */
    val trial: PlanTrial? = null,
    /** 升级信息，可为空 */
    val upgrade: PlanUpgrade? = null
) {
    /** 只保留某一范围下的行，保持原有顺序 */
    fun rowsInScope(scope: String): List<PlanRow> = rows.filter { it.scope == scope }

    companion object {
        /**
         * Parses with the shared termioJson settings; malformed input, or a tier lacking id or
         * name, makes decoding throw.
         */
        fun decode(json: String): PlanTable = termioJson.decodeFromString(serializer(), json)
    }
}
