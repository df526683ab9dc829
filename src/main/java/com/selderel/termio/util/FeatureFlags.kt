package com.selderel.termio.util

import com.selderel.termio.BuildConfig

/**
 * 功能开关：集中管理需要按环境开关的功能。
 */
object FeatureFlags {

    /**
     * Google Sign-In 是否启用：配置了非空的 Web Client ID 时为 true。
     */
    val GOOGLE_SIGN_IN_ENABLED: Boolean = BuildConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank()
}
