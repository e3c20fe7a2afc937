/*
 * Refresh callback for an open chat: when receipts are on it marks unread incoming messages read,
 * then it refreshes reactions in every case.
 */
package app.ping

import java.util.concurrent.atomic.AtomicBoolean

internal class OpenChatRefresh(
    private val myReceipts: AtomicBoolean,
    private val rows: List<Msg>,
    private val reactions: ReactionsController,
    private val activity: MainActivity,
    private val me: String,
    private val peerId: String,
    private val session: Supa.Session
) : () -> Unit {
    override fun invoke() {
        if (myReceipts.get()) {
            // Example: rows 5 (mine), 6 (peer, unread) and 7 (peer, read) give [6].
            val unreadIds = rows.filter { !it.mine && it.readAt == null }.map { it.id }
            MainActivity.markRead(activity, me, peerId, session, unreadIds)
        }
        reactions.refresh()
    }
}
