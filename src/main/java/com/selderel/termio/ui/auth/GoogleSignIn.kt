/*
 * Gets a Google ID token through Credential Manager, using the Sign in with Google option built
 * with the web client ID from BuildConfig. It sends a one-option request, which shows the system
 * credential UI. It then parses the returned credential data and returns the token string. User
 * cancellation is rethrown as Cancelled so callers can tell it apart from real failures. Other
 * exceptions pass through unchanged.
 */
package com.selderel.termio.ui.auth

import android.content.Context
import android.content.pm.PackageManager
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.selderel.termio.BuildConfig
import org.json.JSONException

/**
 * Wraps Google Identity Services via Credential Manager. Returns a Google
 * ID-token JWT.
 */
object GoogleSignIn {

    @Throws(
        PackageManager.NameNotFoundException::class,
        GoogleIdTokenParsingException::class,
        Cancelled::class,
        JSONException::class,
    )
    suspend fun requestIdToken(context: Context): String {
        try {
            val option = GetSignInWithGoogleOption.Builder(BuildConfig.GOOGLE_WEB_CLIENT_ID).build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()
            val manager = CredentialManager.create(context)
            val result = manager.getCredential(context = context, request = request)
            // createFrom throws GoogleIdTokenParsingException when the returned data is not a
            // Google ID token credential.
            val credential = GoogleIdTokenCredential.createFrom(result.credential.data)
            return credential.idToken
        } catch (e: GetCredentialCancellationException) {
            throw Cancelled()
        }
    }

    /**
     * Carries no message or cause; its type alone signals that the user dismissed the prompt.
     */
    class Cancelled : Exception()
}
