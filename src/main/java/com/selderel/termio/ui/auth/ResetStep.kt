package com.selderel.termio.ui.auth

/**
 * 重置流程的两个步骤：先请求，再确认。
 */
internal enum class ResetStep { REQUEST, CONFIRM }
