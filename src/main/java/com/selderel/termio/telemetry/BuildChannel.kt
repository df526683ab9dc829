package com.selderel.termio.telemetry

/**
 * Where this build came from, sent as the telemetry `environment` field.
 */
enum class BuildChannel(val raw: String) {
    /** Debug build. */
    DEBUG("debug"),

    /** Not installed by the Play Store. */
    SIDELOAD_APK("sideload_apk"),

    /** Installed from the Play Store. */
    PLAY("play"),
}
