package com.selderel.termio.store

/**
 * Log tag for messages from this file.
 */
private const val TAG = "SessionsStore"
