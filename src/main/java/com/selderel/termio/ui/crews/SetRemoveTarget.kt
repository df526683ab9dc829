/*
 * Callback that writes its row into the shared removeTarget state each time it is invoked.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.SessionRow

internal class SetRemoveTarget(
    private val row: SessionRow,
    private val removeTarget: MutableState<SessionRow?>,
) : () -> Unit {
    override fun invoke() {
        removeTarget.value = row
    }
}
