/*
 * Exposes saving the selected pane id, with null allowed, as a plain function value.
 */
package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer

internal class PersistPaneIdRef(
    private val container: AppContainer,
) : (String?) -> Unit {
    override fun invoke(paneId: String?) {
        container.persistSelectedPaneId(paneId)
    }
}
