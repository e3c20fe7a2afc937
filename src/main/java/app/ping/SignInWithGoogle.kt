/*
 * Gets a Google ID token, exchanges it for a Supa session on the IO dispatcher, then saves and
 * installs the session and opens the chats. Any exception clears the busy state and shows the
 * failure text.
 */
package app.ping

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.signInWithGoogle(progress: ProgressBar, send: Button, verify: Button,
                                          google: Button, error: TextView) {
    try {
        val idToken = GoogleAuth.getIdToken(this)
        val sess = withContext(Dispatchers.IO) { Supa.signInWithIdToken(idToken) }
        store.save(sess)
        session = sess
        setBusy(progress, send, verify, google, false)
        showChats()
    } catch (e: Exception) {
        setBusy(progress, send, verify, google, false)
        showFail(error, getString(R.string.google_fail))
    }
}
