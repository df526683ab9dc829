/*
 * Maps app haptic events onto View haptic feedback constants. Send reuses tap's context click,
 * success and approval both use the confirm constant, and error uses the reject constant. The two
 * private helpers read the platform API level on every call to pick between the two constants and
 * the fallback.
 */
package com.selderel.termio.ui.designsystem

import android.os.Build
import android.view.View

object TermioHaptics {
    fun tap(view: View) {
        // Light context-click tick for taps.
        view.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK)
    }
    /**
     * Send has no feedback of its own, so changing tap also changes send.
     */
    fun send(view: View) = tap(view)
    // Confirm = Android 11+ CONFIRM (16), reject = REJECT (17); below that both fall back
    // to LONG_PRESS.
    fun success(view: View) {
        view.performHapticFeedback(confirmConstant())
    }
    /**
     * Same constant as success, so users cannot feel any difference between the two.
     */
    fun approval(view: View) {
        view.performHapticFeedback(confirmConstant())
    }
    fun error(view: View) {
        view.performHapticFeedback(rejectConstant())
    }
    private fun confirmConstant(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) android.view.HapticFeedbackConstants.CONFIRM
        else android.view.HapticFeedbackConstants.LONG_PRESS
    private fun rejectConstant(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) android.view.HapticFeedbackConstants.REJECT
        else android.view.HapticFeedbackConstants.LONG_PRESS
}
