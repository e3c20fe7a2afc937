/*
 * Handles IME actions from the chats search field by passing each action, with the chats screen's
 * views, adapters, rows and session, to MainActivity.onChatsEditorAction. The pending search
 * runnable, request-mode flag, incoming list, search adapter and friend-state map sit in Ref
 * holders, so whatever is stored there at event time is what the call sees.
 */
package app.ping

import android.os.Handler
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ChatsEditorActionListener(
    private val pendingSearch: Ref.ObjectRef<Runnable?>,
    private val query: EditText,
    private val handler: Handler,
    private val showingRequests: Ref.BooleanRef,
    private val searchRows: MutableList<Any>,
    private val incoming: Ref.ObjectRef<List<UserRow>>,
    private val activity: MainActivity,
    private val listView: ListView,
    private val searchAdapter: Ref.ObjectRef<SearchAdapter?>,
    private val empty: TextView,
    private val chatsAdapter: ChatsAdapter,
    private val rows: MutableList<ThreadRow>,
    private val session: Supa.Session,
    private val states: Ref.ObjectRef<HashMap<String, Pair<FriendState, Long>>>
) : TextView.OnEditorActionListener {
    /**
     * The Boolean returned tells the framework whether the action was handled, and it comes
     * straight from the MainActivity method.
     */
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return MainActivity.onChatsEditorAction(
            pendingSearch, query, handler, showingRequests, searchRows, incoming, activity,
            listView, searchAdapter, empty, chatsAdapter, rows,
            session, states, view, actionId, event
        )
    }
}
