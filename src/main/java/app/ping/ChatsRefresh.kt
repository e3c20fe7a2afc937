package app.ping

import android.view.View
import android.widget.ListView
import android.widget.TextView

// Loads a fresh thread list, records the list's scroll position so a rebind does
// not undo what the user scrolled, applies the rows only when they actually
// changed, and restores the scroll while the chats adapter is still attached.
internal class ChatsRefresh(
    private val s: Supa.Session,
    private val list: ListView,
    private val rows: MutableList<ThreadRow>,
    private val chatsAdapter: ChatsAdapter,
    private val empty: TextView,
) : () -> (() -> Unit) {
    /**
     * Fetches here; only the returned block touches views, so the fetch and the view updates can
     * run at different times.
     */
    override fun invoke(): () -> Unit {
        val data = ScreenRepository.threads(s)
        return {
            // Read before the rows change, because notifyDataSetChanged rebinds and moves the
            // scroll.
            val pos = list.firstVisiblePosition
            val y = list.getChildAt(0)?.top ?: 0
            if (rows != data) {
                rows.clear()
                rows.addAll(data)
                chatsAdapter.notifyDataSetChanged()
            }
            // Skip when the list has since been given another screen's adapter.
            if (list.adapter === chatsAdapter) {
                empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
                // Clamped to the new size. For example, position 12 with 5 rows becomes 4, and an
                // empty list gives 0.
                list.setSelectionFromTop(
                    pos.coerceAtMost((rows.size - 1).coerceAtLeast(0)),
                    y,
                )
            }
        }
    }
}
