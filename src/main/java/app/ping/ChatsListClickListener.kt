/*
 * Handles clicks on the chats screen by passing the click, the list and empty views, both
 * adapters, the shared request-mode flag, the search rows and the incoming list to
 * MainActivity.onChatsListClick.
 */
package app.ping

import android.view.View
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ChatsListClickListener(
    private val showingRequests: Ref.BooleanRef,
    private val listView: ListView,
    private val chatsAdapter: ChatsAdapter,
    private val empty: TextView,
    private val activity: MainActivity,
    private val searchRows: MutableList<Any>,
    private val rows: List<ThreadRow>,
    private val incoming: Ref.ObjectRef<List<UserRow>>,
    private val searchAdapter: Ref.ObjectRef<SearchAdapter?>
) : View.OnClickListener {
    override fun onClick(v: View) {
        MainActivity.onChatsListClick(
            showingRequests,
            listView,
            chatsAdapter,
            empty,
            activity,
            searchRows,
            rows,
            incoming,
            searchAdapter,
            v
        )
    }
}
