/*
 * Writes one boolean column of the user's profiles row on a background thread, then reports the
 * result in privacyStatus on the UI thread. applyingPrivacy is true only while a failed toggle is
 * being set back.
 */
package app.ping

import android.view.View
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Each toggle updates its own profiles column immediately; a failure flips the
// switch back and says it did not save.
internal class PrivacyUpdate(
    private val session: Supa.Session,
    private val activity: MainActivity,
    private val privacyStatus: TextView,
    private val applyingPrivacy: Ref.BooleanRef,
) : (Switch?, String, Boolean) -> Unit {
    override fun invoke(
        toggle: Switch?,
        field: String,
        value: Boolean,
    ) {
        // The network call stays off the main thread; every view change goes through
        // runOnUiThread.
        Thread {
            try {
                // The filter id=eq.userId limits the write to this user's row; field "x" with
                // value true sends {"x":true}.
                Supa.update(
                    "profiles", "id=eq.${session.userId}",
                    JSONObject().put(field, value), session,
                )
                activity.runOnUiThread {
                    privacyStatus.text = activity.getString(R.string.saved_ok)
                    privacyStatus.setTextColor(activity.getColor(R.color.ok))
                    privacyStatus.visibility = View.VISIBLE
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    privacyStatus.text = "حصلت مشكلة في الحفظ، جرّب تاني"
                    privacyStatus.setTextColor(activity.getColor(R.color.danger))
                    privacyStatus.visibility = View.VISIBLE
                    if (toggle != null) {
                        applyingPrivacy.element = true
                        // Sets the switch back to its state before the tap; with a null toggle
                        // only the message is shown.
                        toggle.isChecked = !value
                        applyingPrivacy.element = false
                    }
                }
            }
        }.start()
    }
}
