/*
 * Latency health buckets; UNKNOWN covers having no sample yet or after stopping.
 */
package com.selderel.termio.store

enum class LatencyStatus {
    GOOD,
    OK,
    SLOW,
    UNKNOWN,
}
