package com.selderel.termio.ui.messages

/** 默认 item 函数：对任何 item 都返回 null */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, including null, maps to a null key.
     */
    override fun invoke(line: Any?) = null
}
