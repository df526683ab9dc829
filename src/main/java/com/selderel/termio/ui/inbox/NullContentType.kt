package com.selderel.termio.ui.inbox

/** LazyColumn contentType extractor that never categorizes. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows in one content type, so Compose can reuse any
     * row's slot for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
