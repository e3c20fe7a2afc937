/*
 * Fetches fresh channel rows through ScreenRepository in invoke, then returns a closure that
 * copies them into the shared row list, toggles the empty label and restores the list's scroll
 * position.
 */
package app.ping

import android.view.View
import android.widget.ListView
import android.widget.TextView

class ChannelsLoadTask(private val s: Supa.Session, private val groups: Boolean, private val listView: ListView,
                                   private val rows: MutableList<ChannelRow>, private val adapter: ChannelsAdapter,
                                   private val empty: TextView) : () -> (() -> Unit) {

    override fun invoke(): () -> Unit {
        val fresh = ScreenRepository.channels(s, groups)
        return {
            val idx = listView.firstVisiblePosition; val top = listView.getChildAt(0)?.top ?: 0
            if (rows != fresh) { rows.clear(); rows.addAll(fresh); adapter.notifyDataSetChanged() }
            empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            // Clamps the saved index to the new size: old index 7 with 3 fresh rows gives 2, and
            // an empty list gives 0.
            listView.setSelectionFromTop(idx.coerceAtMost((rows.size - 1).coerceAtLeast(0)), top)
        }
    }
}
