package com.selderel.termio.ui.designsystem

/**
 * 调用：
 * ```
 * TermioCard(variant = TermioCardVariant.INTERACTIVE, onClick = { ... }, selected = true) {
 *     Text("Content")
 * }
 * ```
 *
 * **约束**：只在被真正点击/选中/强调的容器使用。静态内容区不要套 card——
 * 纯文本、命令预览、纯展示字段用 lines + typography 处理，避免整页堆出卡片墙。
 */
enum class TermioCardVariant {
    /** 静态展示，无交互 */
    STATIC,

    /** 可点击的卡片，带 press 反馈 */
    INTERACTIVE,

    /** 强调卡片，accent glow 效果 */
    HERO,
}
