/*
 * An item-to-key function that ignores its argument and always returns null.
 */
package com.selderel.termio.ui.inbox

object NullItemKey : kotlin.jvm.internal.Lambda<kotlin.Any?>(1), kotlin.Function1<kotlin.Any?, kotlin.Any?> {
    override fun invoke(item: kotlin.Any?): kotlin.Any? = null
}
