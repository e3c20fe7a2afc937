/*
 * Each edit to the query box cancels the previously scheduled search and posts a new one, so
 * runChatsSearch fires only once typing pauses. The pending Runnable is kept in a shared
 * ObjectRef, which lets the next edit find and cancel it.
 */
package app.ping

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.ping.MainActivity.Companion.runChatsSearch
import kotlin.jvm.internal.Ref

// Debounces typing in the chats search box before running the search.
class ChatsSearchWatcher(private val pendingSearch: Ref.ObjectRef<Runnable?>, private val handler: Handler,
        private val query: EditText, private val showingRequests: Ref.BooleanRef,
        private val searchRows: MutableList<Any>, private val incoming: Ref.ObjectRef<List<UserRow>>,
        private val activity: MainActivity, private val listView: ListView,
        private val searchAdapter: Ref.ObjectRef<SearchAdapter?>, private val empty: TextView,
        private val chatsAdapter: ChatsAdapter, private val rows: MutableList<ThreadRow>,
        private val session: Supa.Session,
        private val states: Ref.ObjectRef<HashMap<String, Pair<FriendState, Long>>>) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Removing the old callback first means this watcher never leaves more than one search
        // waiting.
        pendingSearch.element?.let { handler.removeCallbacks(it) }
        val run = Runnable {
            // The query text is read when the Runnable runs, not when the key was typed, so the
            // search always uses the latest text.
            runChatsSearch(showingRequests, searchRows, incoming, activity, listView, searchAdapter, empty, chatsAdapter, rows, session, states, query.text.toString())
        }
        // Keystrokes 100 ms apart keep resetting the timer, so only one search runs, 400 ms after
        // the last keystroke.
        pendingSearch.element = run; handler.postDelayed(run, 400)
    }
}
