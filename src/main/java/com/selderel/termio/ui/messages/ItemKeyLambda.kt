package com.selderel.termio.ui.messages

/** 把 List + key lambda 包装成按 index 取 key 的函数 */
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The key function gets the element, not the index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
