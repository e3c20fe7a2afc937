/*
 * Holds a chat's activity, session, peer, adapter and peer name, and passes them with the clicked
 * view to MainActivity.onChatActionClick.
 */
package app.ping

import android.view.View

internal class ChatActionClickListener(
    private val activity: MainActivity,
    private val session: Supa.Session,
    private val peerId: String,
    private val adapter: ChatAdapter,
    private val peerName: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        MainActivity.onChatActionClick(activity, session, peerId, adapter, peerName, v)
    }
}
