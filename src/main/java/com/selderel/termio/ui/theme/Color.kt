/*
 * Fixed ARGB colors for the app theme and the terminal view; the 0xFF top byte makes each one
 * fully opaque.
 */
package com.selderel.termio.ui.theme

import androidx.compose.ui.graphics.Color

val TermioTeal = Color(0xFF2DD4BF)
val TermioTealDim = Color(0xFF14B8A6)
val TermioBackground = Color(0xFF0D1117)
val TermioSurface = Color(0xFF161B22)
val TermioSurfaceVariant = Color(0xFF1C2128)
val TermioSunken = Color(0xFF010409)
val TermioOnSurface = Color(0xFFE6EDF3)
val TermioOnSurfaceDim = Color(0xFF848D97)
val TermioBorder = Color(0xFF30363D)
val TermioError = Color(0xFFF87171)

val TerminalBg = Color(0xFF0A0E14)
/**
 * Same value as TermioBackground, just as TerminalFg matches TermioOnSurface.
 */
val TerminalSurface = Color(0xFF0D1117)
val TerminalFg = Color(0xFFE6EDF3)
val TerminalFgDim = Color(0xFF9BA6B4)
val TerminalBorder = Color(0xFF222B36)
