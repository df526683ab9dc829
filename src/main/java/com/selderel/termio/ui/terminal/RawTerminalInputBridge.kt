/*
 * Forwards bytes to an internal sendBytes callback, which does nothing until assigned.
 */
package com.selderel.termio.ui.terminal

class RawTerminalInputBridge {
    internal var sendBytes: (ByteArray) -> Unit = {}

    fun send(bytes: ByteArray) {
        sendBytes(bytes)
    }
}
