// Stands in for Google's account picker / credential provider: a Robolectric shadow of the platform
// CredentialManager (API 34+, which androidx.credentials uses there) that at once "picks" [account] and
// answers with a Google ID token credential whose token (an unsigned JWT) the Backend stand-in accepts.
// Enable with @Config(shadows = [GoogleSignIn::class]).
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleSignIn {
    @Implementation
    fun getCredential(context: Context?, request: GetCredentialRequest?, cancel: CancellationSignal?, executor: Executor,
                      callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        val data = GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken(account)).build().data
        executor.execute { callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))) }
    }

    companion object {
        /** The Google account the picker returns. */
        @JvmStatic var account = "ali@ping.test"

        fun idToken(email: String): String {
            val b64 = { j: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(j.toString().toByteArray()) }
            val now = System.currentTimeMillis() / 1000
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("sub", email.hashCode().toString())
                .put("email", email).put("email_verified", true).put("iat", now).put("exp", now + 3600)
            return b64(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + b64(claims) + ".unsigned"
        }
    }
}
