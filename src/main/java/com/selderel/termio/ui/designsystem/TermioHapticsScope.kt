/*
 * Wraps one View so callers can trigger each TermioHaptics event without passing the view each
 * time.
 */
package com.selderel.termio.ui.designsystem

import android.view.View

class TermioHapticsScope(private val view: View) {
    fun tap() = TermioHaptics.tap(view)
    fun send() = TermioHaptics.send(view)
    fun success() = TermioHaptics.success(view)
    fun approval() = TermioHaptics.approval(view)
    fun error() = TermioHaptics.error(view)
}
