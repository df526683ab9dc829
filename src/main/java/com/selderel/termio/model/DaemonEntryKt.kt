@file:JvmName("DaemonEntryKt")

package com.selderel.termio.model

/**
 * True when the daemon version is 1.1.227 or newer.
 *
 * Null or malformed daemonVersion fails open and counts as supported.
 */
fun DaemonEntry.supportsAgentGroupRename(): Boolean {
    val raw = daemonVersion ?: return true
    // A non-numeric segment is dropped, so "1.1.226-rc" yields two parts and counts as supported.
    val parts = raw.split('.').take(3).mapNotNull { it.toIntOrNull() }
    if (parts.size != 3) return true
    return parts[0] > 1 ||
        (parts[0] == 1 && parts[1] > 1) ||
        (parts[0] == 1 && parts[1] == 1 && parts[2] >= 227)
}
