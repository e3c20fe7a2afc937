/*
 * Handles clicks on the email and code form by passing its inputs, title, progress bar, send,
 * verify and Google buttons and error view to MainActivity.onProgressFormClick, together with the
 * clicked view.
 */
package app.ping

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

internal class ProgressFormClickListener(
    private val emailInput: EditText,
    private val titleView: TextView,
    private val progress: ProgressBar,
    private val send: Button,
    private val verify: Button,
    private val google: Button,
    private val activity: MainActivity,
    private val errorView: TextView,
    private val codeInput: EditText
) : View.OnClickListener {
    override fun onClick(v: View) {
        MainActivity.onProgressFormClick(
            emailInput,
            titleView,
            progress,
            send,
            verify,
            google,
            activity,
            errorView,
            codeInput,
            v
        )
    }
}
