package com.selderel.termio.network

import com.selderel.termio.model.termioJson

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses an initial snapshot payload. A JSON object with a `content` field yields
 * that content plus its optional `seq` and `cols`; anything else (unparseable or
 * without `content`) is taken as the raw payload, with no seq/cols.
 */
fun parseSnapshotInitial(data: String): SnapshotInitial {
    val obj = runCatching { termioJson.parseToJsonElement(data).jsonObject }.getOrNull()
    // Non-object JSON such as "[1]" or "\"x\"" also fails jsonObject and is returned raw.
    if (obj == null || obj["content"] == null) return SnapshotInitial(content = data, seq = null)
    // A JSON null content becomes ""; non-integer seq or cols, e.g. "seq":"x", become null.
    return SnapshotInitial(
        content = obj["content"]!!.jsonPrimitive.contentOrNull ?: "",
        seq = obj["seq"]?.jsonPrimitive?.intOrNull,
        cols = obj["cols"]?.jsonPrimitive?.intOrNull,
    )
}
