/*
 * Wraps a composable lambda so that invoking the instance composes that content.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.runtime.Composable

private class DialogGlassFrostContent(
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        content()
    }
}
