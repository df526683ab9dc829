package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * 已登录用户新增设备被拒绝时的响应体。
 */
@Serializable
data class AccountDeviceRefusal(
    val ok: Boolean? = null,
    val error: String? = null,
    val code: Int? = null,
    /** 当前登录用户的档位。 */
    val tier: String? = null,
    /** 升级所需的档位。 */
    val requiredTier: String? = null,
    val limitKey: String? = null,
    /** 设备上限。 */
    val cap: Int? = null,
    val reason: String? = null,
    val message: String? = null,
    /** 套餐页路径。 */
    val plansPath: String? = null,
)
