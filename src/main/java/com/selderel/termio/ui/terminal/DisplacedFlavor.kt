package com.selderel.termio.ui.terminal

/** Where the displacing session was opened. */
enum class DisplacedFlavor {
    /**
     * A `when` over this enum must handle both constants.
     */
    OPENED_THERE,
    OTHER_DEVICE,
}
