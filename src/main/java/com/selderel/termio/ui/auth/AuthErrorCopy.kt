/*
 * Turns exceptions from sign-in, registration and password reset into an AuthError pair: a short
 * message for the user and a technical detail string. Each mapper checks the exception type first.
 * It then checks the HTTP status. For status 400 it scans the server text for keywords in a fixed
 * order. The private helpers pick English or Chinese copy by the default locale; the other
 * messages are English only.
 */
package com.selderel.termio.ui.auth

import com.selderel.termio.network.RegisterException
import com.selderel.termio.network.RelayError
import java.io.IOException
import java.util.Locale

/**
 * The default locale is read on every call, so a locale change takes effect the next time a
 * message is built; any language code other than "zh" gets English.
 */
private fun authMessage(english: String, chinese: String): String =
    if (Locale.getDefault().language == "zh") chinese else english

private fun signInRateLimitedMessage(): String = authMessage(
    "Too many sign-in attempts. Please wait a few minutes and try again.",
    "登录尝试次数过多，请稍等几分钟后再试。",
)

private fun genericSignInMessage(): String =
    authMessage("Sign-in failed. Please try again.", "登录失败，请重试。")

private fun genericRegistrationMessage(): String =
    authMessage("Registration failed. Please try again.", "注册失败，请重试。")

private fun existingAccountMessage(): String = authMessage(
    "This email is already registered. Try Sign in with Apple or Google if you used one before, or sign in with your password and use Forgot password if needed.",
    "此邮箱已注册。若您之前使用过 Apple 或 Google，请使用对应方式登录；否则请输入密码登录，必要时可重置密码。",
)

private fun genericResetMessage(): String =
    authMessage("Reset failed. Please try again.", "重置失败，请重试。")

/**
 * Map a login exception to a user-facing 2-line error.
 */
fun loginErrorCopy(e: Throwable): AuthError = when (e) {
    is RelayError.HttpStatus -> {
        // Anything from 500 to 599 gets the server message, e.g. 502; unlisted codes such as 418
        // fall to the generic sign-in copy.
        val msg = when (e.code) {
            401 -> "Wrong email/username or password."
            403 -> "Access denied for this account."
            423 -> "This account is locked. Try again later."
            429 -> signInRateLimitedMessage()
            in 500..599 -> "Server error — please try again."
            else -> genericSignInMessage()
        }
        // The detail keeps the raw status, e.g. "HTTP 401", next to the friendlier message.
        AuthError(msg, "HTTP ${e.code}")
    }
    is RelayError.Message -> {
        // Rate-limit texts get their own message; everything else falls
        // through to generic.
        val msg = when (e.text) {
            "rate_limited", "too-many-attempts" -> signInRateLimitedMessage()
            else -> genericSignInMessage()
        }
        // The detail is the exception's class name, not its text.
        AuthError(msg, e::class.simpleName)
    }
    is RelayError.DaemonOffline ->
        AuthError("Server is unavailable — try again.", e.reason)
    is IOException ->
        AuthError("Couldn't reach the server. Check your connection.", e.message)
    else ->
        AuthError(genericSignInMessage(), e::class.simpleName)
}

fun registerErrorCopy(e: Throwable): AuthError {
    if (e is RegisterException) {
        // The server message is preferred over the code. When both are null the empty string
        // matches no keyword, so a 400 gets the default prompt.
        val serverMsg = e.serverMessage ?: e.code ?: ""
        // For status 400 and code "weak" this yields "HTTP 400 — weak"; with a null code it is
        // just "HTTP 400".
        val detail = "HTTP ${e.status}${e.code?.let { " — $it" } ?: ""}"
        val msg = when (e.status) {
            400 -> when {
                // "password-mismatch" also contains "password", so it must be tested before the
                // length message or it would never be reached.
                serverMsg.contains("password-mismatch") -> "Passwords don't match."
                serverMsg.contains("password") -> "Password must be at least 8 characters."
                serverMsg.contains("email") -> "Please enter a valid email address."
                else -> "Please check your email and password."
            }
            409 -> existingAccountMessage()
            429 -> "Too many attempts — please wait a minute and try again."
            503 -> "Registration backend unavailable — try again in a moment."
            else -> genericRegistrationMessage()
        }
        return AuthError(msg, detail)
    }
    // Any non-registration exception lands here: network failures keep their message as detail,
    // everything else gets the generic copy.
    return when (e) {
        is IOException -> AuthError("Couldn't reach the server. Check your connection.", e.message)
        else -> AuthError(genericRegistrationMessage(), e::class.simpleName)
    }
}

fun passwordResetErrorCopy(e: Throwable): AuthError {
    if (e is RegisterException) {
        val serverMsg = e.serverMessage ?: e.code ?: ""
        val detail = "HTTP ${e.status}${e.code?.let { " — $it" } ?: ""}"
        val msg = when (e.status) {
            400 -> when {
                // Reset checks the code-expiry text first; the later password and email checks
                // mirror registration in the same order.
                serverMsg.contains("invalid-or-expired") -> "That code is invalid or expired — request a new one."
                serverMsg.contains("password-mismatch") -> "Passwords don't match."
                serverMsg.contains("password") -> "Password must be at least 8 characters."
                serverMsg.contains("email") -> "Please enter a valid email address."
                else -> "Please check your details and try again."
            }
            // Reset has no 409 or 503 branch, so those statuses get the generic reset message.
            429 -> "Too many attempts — please wait a minute and try again."
            else -> genericResetMessage()
        }
        return AuthError(msg, detail)
    }
    return when (e) {
        is IOException -> AuthError("Couldn't reach the server. Check your connection.", e.message)
        else -> AuthError(genericResetMessage(), e::class.simpleName)
    }
}
