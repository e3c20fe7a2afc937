package app.ping

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Click listener that hands its inputs, buttons, progress bar and status text to
 * MainActivity.onProgressFormClick.
 */
internal class ProgressFormClickListener(
    private val input: EditText,
    private val titleView: TextView,
    private val progress: ProgressBar,
    private val button: Button,
    private val button2: Button,
    private val button3: Button,
    private val activity: MainActivity,
    private val statusView: TextView,
    private val input2: EditText
) : View.OnClickListener {
    override fun onClick(it: View) {
        // The clicked view goes last, after the captured values, matching the handler's parameter
        // order.
        MainActivity.onProgressFormClick(
            input,
            titleView,
            progress,
            button,
            button2,
            button3,
            activity,
            statusView,
            input2,
            it
        )
    }
}
