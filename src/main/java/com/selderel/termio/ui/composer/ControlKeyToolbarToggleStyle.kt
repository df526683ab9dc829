/*
 * Maps the collapsed flag directly to emphasis, so collapsed means emphasized.
 */
package com.selderel.termio.ui.composer

object ControlKeyToolbarToggleStyle {
    fun isEmphasized(collapsed: Boolean): Boolean = collapsed
}
