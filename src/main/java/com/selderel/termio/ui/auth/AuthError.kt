package com.selderel.termio.ui.auth

/** Two-line error surface (display copy + original detail). */
data class AuthError(val message: String, val detail: String?)
