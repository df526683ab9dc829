package com.selderel.termio.ui.designsystem

/** Height class of a [TermioButton]. */
enum class TermioButtonSize {
    /** 32dp compact button for banners, cards and inline rows. */
    SM,

    /** 44dp standard button. */
    MD,
}
