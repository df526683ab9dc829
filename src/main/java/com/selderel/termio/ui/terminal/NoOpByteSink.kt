/*
 * Byte sink that drops every byte array it is given.
 */
package com.selderel.termio.ui.terminal

internal object NoOpByteSink : (ByteArray) -> Unit {
    override fun invoke(bytes: ByteArray) = Unit
}
