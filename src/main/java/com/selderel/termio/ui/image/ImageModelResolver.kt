package com.selderel.termio.ui.image

/**
 * Turns the daemon path or token of a [com.selderel.termio.ui.image.LightboxItem.Path]
 * into an image model.
 */
fun interface ImageModelResolver {
    /**
     * The result is untyped and may be null, so callers must handle both.
     */
    fun model(daemonPathOrToken: String): Any?
}
