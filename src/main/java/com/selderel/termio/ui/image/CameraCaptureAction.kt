package com.selderel.termio.ui.image

/**
 * 相机拍照入口：[available] 表示入口是否可用，[launch] 触发拍照。
 */
data class CameraCaptureAction(
    val available: Boolean,
    val launch: () -> Unit,
)
