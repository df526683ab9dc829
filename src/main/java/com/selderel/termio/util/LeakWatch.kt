package com.selderel.termio.util

/**
 * 泄漏监测入口。
 *
 * 默认 delegate 为 no-op：watch 一个对象不产生任何行为。调用方只调用 [watch]，
 * 不直接耦合监测实现；可通过 [delegate] 替换为真实实现。
 */
object LeakWatch {

    fun interface Delegate {
        /** 观察 [watched]，[description] 用于标注上下文。*/
        fun watch(watched: Any, description: String)
    }

    @Volatile
    var delegate: Delegate = Delegate { _, _ -> }

    /** 转发到当前 delegate。*/
    fun watch(watched: Any, description: String) {
        delegate.watch(watched, description)
    }
}
