package com.selderel.termio.store

/**
 * Named numeric value; only Long values fit, looked up by key.
 */
data class MetaRow(
    val key: String,
    val value: Long,
)
