package app.ping

import android.widget.EditText
import android.widget.Switch

/**
 * Runnable that hands its captured session, activity and form views unchanged to
 * MainActivity.runSessionForm.
 */
internal class SessionFormRunnable(
    private val session: Supa.Session,
    private val activity: MainActivity,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val toggle1: Switch,
    private val toggle2: Switch
) : Runnable {
    override fun run() {
        MainActivity.runSessionForm(session, activity, input1, input2, input3, toggle1, toggle2)
    }
}
