package app.ping

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

object GoogleAuth {
    // Web OAuth client (server client ID)
    private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /** Shows the system account picker and returns a Google ID token (or throws). */
    suspend fun getIdToken(ctx: Context): String {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false) // also offer accounts not yet authorized for this app
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // Suspends on the account picker and throws if the user cancels or no credential is
        // available.
        val result = CredentialManager.create(ctx).getCredential(ctx, request)
        // Throws if the returned credential is not a Google ID token.
        val credential = GoogleIdTokenCredential.createFrom(result.credential.data)
        return credential.idToken
    }
}
