/*
 * Shows a fixed message in the empty view only when no thread rows are loaded; a filled list is
 * left alone.
 */
package app.ping

import android.view.View
import android.widget.TextView

internal class ChatsEmptyMessage(
    private val rows: List<ThreadRow>,
    private val empty: TextView,
) : () -> Unit {
    override fun invoke() {
        if (rows.isEmpty()) {
            empty.text = "تعذر التحديث. هنحاول تاني تلقائيًا."
            empty.visibility = View.VISIBLE
        }
    }
}
