/*
 * Maps a list index to the content type of items[index]; an out-of-range index throws from the
 * list lookup.
 */
package com.selderel.termio.ui.inbox

class ItemContentTypeAt(
    private val contentType: (kotlin.Any?) -> kotlin.Any?,
    private val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.jvm.internal.Lambda<kotlin.Any?>(1), kotlin.Function1<kotlin.Int, kotlin.Any?> {
    override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
