/*
 * Applies realtime changes for a one-to-one chat. Only messages rows exchanged between me and
 * peerId, in either direction, are kept. Each one is converted on the calling thread, then
 * upserted on the UI thread, and it may be marked read. Deletes remove the old id without checking
 * who took part.
 */
package app.ping

import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal class OpenChatConnectionListener(
    private val activity: MainActivity,
    private val me: String,
    private val peerId: String,
    private val adapter: ChatAdapter,
    private val v: View,
    private val session: Supa.Session,
    private val myReceipts: AtomicBoolean
) : Supa.ChangeListener {
    override fun onChange(event: String, table: String, record: JSONObject?, old: JSONObject?) {
        if (table != "messages") return
        if (event == "DELETE") {
            old?.optLong("id")?.let { id -> activity.runOnUiThread { adapter.remove(id) } }
            return
        }
        val r = record ?: return
        val sender = r.optString("sender")
        val recipient = r.optString("recipient")
        // Example: sender=peerId with recipient=me passes, while sender=me with recipient set to
        // someone else is dropped.
        if (!((sender == me && recipient == peerId) || (sender == peerId && recipient == me))) return
        val msg = MainActivity.openChatToMsg(me, activity, r)
        activity.runOnUiThread {
            // Apply only while this chat view is still shown for the same signed-in user
            if (activity.root.getChildAt(0) === v && activity.session?.userId == session.userId && activity.inChat) {
                adapter.upsert(msg)
                // Only the peer's messages are marked read, and only while myReceipts is set. The
                // flag is read when each message arrives, so a change affects later messages only.
                if (!msg.mine && myReceipts.get()) MainActivity.markRead(activity, me, peerId, session, listOf(msg.id))
            }
        }
    }
}
