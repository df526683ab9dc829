/*
 * Calls the container's bootstrap store load from a suspending context.
 */
package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer

suspend fun loadBootstrap(
    container: AppContainer,
) {
    container.bootstrapStore.load()
}
