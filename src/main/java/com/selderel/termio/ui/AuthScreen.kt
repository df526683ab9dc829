package com.selderel.termio.ui

/** 登录/注册/忘记密码子状态。 */
internal enum class AuthScreen { LOGIN, REGISTER, FORGOT_PASSWORD }
