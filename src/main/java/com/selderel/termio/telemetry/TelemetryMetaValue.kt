package com.selderel.termio.telemetry

/** Free-form telemetry metadata value (string / int / bool only). */
sealed class TelemetryMetaValue {
    /**
     * Sealed, so a when over these three cases needs no else branch.
     */
    data class Str(val value: String) : TelemetryMetaValue()
    data class IntVal(val value: Int) : TelemetryMetaValue()
    data class BoolVal(val value: Boolean) : TelemetryMetaValue()
}
