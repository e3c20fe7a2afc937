/*
 * Runnable that passes the session and the profile form fields (name, handle, bio, and the
 * searchable and online switches) to MainActivity.runSessionForm.
 */
package app.ping

import android.widget.EditText
import android.widget.Switch

internal class SessionFormRunnable(
    private val session: Supa.Session,
    private val activity: MainActivity,
    private val name: EditText,
    private val handle: EditText,
    private val bio: EditText,
    private val searchable: Switch,
    private val online: Switch
) : Runnable {
    override fun run() {
        MainActivity.runSessionForm(session, activity, name, handle, bio, searchable, online)
    }
}
