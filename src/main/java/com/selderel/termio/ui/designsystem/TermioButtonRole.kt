package com.selderel.termio.ui.designsystem

/** Visual role of a [TermioButton]. */
enum class TermioButtonRole {
    /** Accent fill: the main action of a screen or dialog. */
    PRIMARY,

    /** Sunken fill with a soft border: a secondary action beside a primary one. */
    SECONDARY,

    /** No fill, accent text: a low-emphasis or link-like action. */
    GHOST,

    /** Translucent glass fill with a hairline: actions over cards and wallpaper. */
    GLASS,

    /** Error-status fill: an action that deletes or cannot be undone. */
    DESTRUCTIVE,
}
