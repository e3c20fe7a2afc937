package app.ping

import android.os.Handler
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Editor action listener for the chats input; all of the logic lives in
 * MainActivity.onChatsEditorAction.
 */
internal class ChatsEditorActionListener(
    private val refA: Ref.ObjectRef<*>,
    private val input: EditText,
    private val handler: Handler,
    private val flag: Ref.BooleanRef,
    private val listA: List<*>,
    private val refB: Ref.ObjectRef<*>,
    private val activity: MainActivity,
    private val listView: ListView,
    private val refC: Ref.ObjectRef<*>,
    private val titleView: TextView,
    private val chatsAdapter: ChatsAdapter,
    private val listB: List<*>,
    private val session: Supa.Session,
    private val refD: Ref.ObjectRef<*>
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The result says whether the action was consumed; true stops the default editor handling
        // of that action.
        return MainActivity.onChatsEditorAction(
            refA, input, handler, flag, listA, refB, activity,
            listView, refC, titleView, chatsAdapter, listB,
            session, refD, view, actionId, event
        )
    }
}
