/*
 * Holds the geometry measurement timeout, a quarter second in milliseconds.
 */
package com.selderel.termio.ui.terminal

object RealTerminalGeometryMeasurement {

    const val TIMEOUT_MS = 250L
}
