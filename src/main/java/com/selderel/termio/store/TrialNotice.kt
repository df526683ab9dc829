/*
 * Trial notice kinds, each paired with the name used on the wire.
 */
package com.selderel.termio.store

/** Trial notice kinds with their server wire names. */
enum class TrialNotice(val wireName: String) {
    START("start"),
    TWO_DAYS("two_days_left"),
    LAST_DAY("last_day"),
    ENDED("ended"),
}
