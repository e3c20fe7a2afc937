package app.ping

import android.view.View
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Click listener that passes its captured state plus the clicked view to
 * MainActivity.onChatsListClick.
 */
internal class ChatsListClickListener(
    private val flag: Ref.BooleanRef,
    private val listView: ListView,
    private val chatsAdapter: ChatsAdapter,
    private val titleView: TextView,
    private val activity: MainActivity,
    private val listA: List<*>,
    private val listB: List<*>,
    private val refA: Ref.ObjectRef<*>,
    private val refB: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(it: View) {
        // The same Ref holders are kept across clicks, so writes made by the handler persist.
        MainActivity.onChatsListClick(
            flag,
            listView,
            chatsAdapter,
            titleView,
            activity,
            listA,
            listB,
            refA,
            refB,
            it
        )
    }
}
