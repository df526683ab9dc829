package com.selderel.termio.ui.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Termio text styles, smallest to largest. None sets a color: callers add it with
 * `.copy(color = …)` or the Text color parameter.
 */
object TermioType {
    /** 10sp, for badges and tiny meta labels. */
    val captionXs: TextStyle = TextStyle(fontSize = 10.sp, lineHeight = 13.sp, fontWeight = FontWeight.Medium)

    /** 12sp secondary text. */
    val caption: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)

    /** 13sp medium-weight label. */
    val label: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)

    /** 13sp body text. */
    val bodySm: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)

    /** 15sp default body text. */
    val body: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 21.sp)

    /** 15sp medium-weight label, the size of [body]. */
    val labelLg: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium)

    /** 15sp semibold button label. */
    val button: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)

    /** 15sp semibold heading, the default primary line of a list row. */
    val headingSm: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)

    /** 18sp semibold heading for screen, sheet and alert titles. */
    val headingMd: TextStyle = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)

    /** 13sp monospace, for codes and terminal text. */
    val mono: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontFamily = FontFamily.Monospace)
}
