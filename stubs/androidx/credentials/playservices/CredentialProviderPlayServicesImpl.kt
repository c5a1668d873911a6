// Stand-in for androidx.credentials.playservices.CredentialProviderPlayServicesImpl (androidx.credentials:
// credentials-play-services-auth, the Credential Manager provider backed by Google Play services). That
// package is served, but it needs Google Play services on the device, which no machine here has; this
// stand-in is for that sign-in service. Sign in with Google is not rebuilt: a Google ID option is answered
// with the first Google account on the device, or NoCredentialException when there is none. Found by
// Credential Manager through the manifest's CREDENTIAL_PROVIDER_KEY meta-data, as the real one is.
package androidx.credentials.playservices

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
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
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

/** A provider that answers with a Google ID token credential for the device's Google account. */
class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = AccountManager.get(this.context.applicationContext).getAccountsByType("com.google").firstOrNull()
        val asksGoogleId = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        if (account == null || !asksGoogleId) {
            executor.execute { callback.onError(NoCredentialException("No Google account on this device")) }
            return
        }
        // An unsigned token carrying the account; nothing here can sign one for Google.
        val claims = "{\"email\":\"${account.name}\",\"sub\":\"${account.name}\"}".toByteArray()
        val idToken = "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(idToken).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Saving credentials is not available here")) }
    }

    // Nothing is remembered between requests, so there is no state to clear.
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
