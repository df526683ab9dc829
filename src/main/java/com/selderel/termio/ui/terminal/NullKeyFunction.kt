/*
 * A key function that returns null for any item it is given.
 */
package com.selderel.termio.ui.terminal

private object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
