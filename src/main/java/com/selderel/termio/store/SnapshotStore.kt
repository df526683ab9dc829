package com.selderel.termio.store

/**
 * Load timeout in milliseconds: 8,000 ms is eight seconds.
 */
private const val LOAD_TIMEOUT_MS = 8_000L
private const val TAG = "SnapshotStore"
