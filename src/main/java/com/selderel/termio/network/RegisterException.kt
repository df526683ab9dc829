package com.selderel.termio.network

/**
 * Registration rejected by the server: HTTP [status], with the optional error
 * [code] and [serverMessage] it returned.
 */
class RegisterException(val status: Int, val code: String?, val serverMessage: String?) :
    Exception("Registration failed (HTTP $status)" + (code?.let { ": $it" } ?: ""))
