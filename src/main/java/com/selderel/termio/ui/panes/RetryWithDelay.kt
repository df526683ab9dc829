/*
 * Sets retrying, waits 600 ms and runs the action. The finally block clears retrying even after
 * cancellation.
 */
package com.selderel.termio.ui.panes

import kotlinx.coroutines.delay

internal suspend fun retryWithDelay(
    onAction: () -> Unit,
    setRetrying: (Boolean) -> Unit,
) {
    setRetrying(true)
    try {
        delay(600L)
        onAction()
    } finally {
        setRetrying(false)
    }
}
