package com.selderel.termio.ui.crews

/** Default content type for [items]: every item gets null. */
object DefaultItemKey : (Any?) -> Any? { override fun invoke(i: Any?): Any? = null }
