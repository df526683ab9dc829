/*
 * Answers sign-in with an unsigned Google ID token for an account named by system properties,
 * refuses credential creation, and reports clearing as done.
 */
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * A plain stand-in for Google's account service, which these machines lack: it takes the place of
 * credentials-play-services-auth's provider under that provider's class name, the one Credential
 * Manager's CredentialProviderFactory loads from the manifest meta-data
 * `androidx.credentials.CREDENTIAL_PROVIDER_KEY`. The account chooser picks the account the person
 * starting the app names (system properties `termio.google.account`, an email, and
 * `termio.google.name`); with none named the chooser is dismissed. The Google ID token it gives is
 * unsigned: `header.payload.` with base64url JSON, the payload naming the account (email, name).
 */
class CredentialProviderPlayServicesImpl(@Suppress("unused") private val context: Context) : CredentialProvider {

    /**
     * Always reports available, unlike the Play services provider, whose availability depends on
     * Google Play services on the device.
     */
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty("termio.google.account")?.takeIf { it.isNotBlank() }
        if (email == null) {
            executor.execute { callback.onError(GetCredentialCancellationException("The account chooser was dismissed")) }
            return
        }
        val name = System.getProperty("termio.google.name")
        val payload = JSONObject().put("email", email).put("email_verified", true).apply { if (name != null) put("name", name) }
        val idToken = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), payload)
            .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray()) }
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("The stand-in only signs in")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
