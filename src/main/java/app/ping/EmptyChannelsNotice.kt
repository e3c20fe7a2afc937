/*
 * Shows the update-failure message in the empty-state label, but only when no channel rows are
 * listed.
 */
package app.ping

import android.view.View
import android.widget.TextView

class EmptyChannelsNotice(private val rows: List<ChannelRow>, private val empty: TextView) : () -> Unit {

    override fun invoke() {
        if (rows.isEmpty()) {
            empty.text = "تعذر التحديث. هنحاول تاني تلقائيًا."
            empty.visibility = View.VISIBLE
        }
    }
}
