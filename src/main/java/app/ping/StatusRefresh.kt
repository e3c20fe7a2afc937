package app.ping

import android.view.View
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Loads a fresh status snapshot, records the list's scroll position so a rebind
// does not undo what the user scrolled, replaces the rows, notifies the adapter
// only when they actually changed, and restores the scroll.
internal class StatusRefresh(
    private val session: Supa.Session,
    private val list: ListView,
    private val rows: MutableList<StatusRow>,
    private val myRows: MutableList<StatusRow>,
    private val myName: Ref.ObjectRef<String>,
    private val v: View,
    private val myHint: TextView,
    private val adapter: StatusesAdapter,
    private val empty: TextView,
) : () -> (() -> Unit) {
    override fun invoke(): () -> Unit {
        val snapshot = ScreenRepository.statuses(session)
        return {
            // Read before the rows change, because notifyDataSetChanged rebinds and moves the
            // scroll.
            val pos = list.firstVisiblePosition
            val y = list.getChildAt(0)?.top ?: 0
            // Compared before clearing, because clearing would make every comparison wrong. The
            // lists are replaced below either way.
            val changed = rows != snapshot.friends || myRows != snapshot.mine
            rows.clear()
            rows.addAll(snapshot.friends)
            myRows.clear()
            myRows.addAll(snapshot.mine)
            myName.element = snapshot.myName
            v.findViewById<TextView>(R.id.my_avatar).text =
                myName.element.take(1)
            val latest = myRows.firstOrNull()
            myHint.text = latest?.body ?: "اضغط لعرض حالاتك أو إضافة حالة"
            // Unchanged data skips the rebind.
            if (changed) adapter.notifyDataSetChanged()
            empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            // Clamped to the new size. For example, position 8 with 3 rows becomes 2, and no rows
            // gives 0.
            list.setSelectionFromTop(
                pos.coerceAtMost((rows.size - 1).coerceAtLeast(0)),
                y,
            )
        }
    }
}
