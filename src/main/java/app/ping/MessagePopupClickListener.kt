/*
 * Passes the popup, the message, its adapter, peer and session to
 * MainActivity.onMessagePopupClick, together with the clicked view.
 */
package app.ping

import android.view.View
import android.widget.PopupWindow

internal class MessagePopupClickListener(
    private val popup: PopupWindow,
    private val activity: MainActivity,
    private val msg: Msg,
    private val adapter: ChatAdapter,
    private val peerId: String,
    private val session: Supa.Session
) : View.OnClickListener {
    override fun onClick(v: View) {
        MainActivity.onMessagePopupClick(popup, activity, msg, adapter, peerId, session, v)
    }
}
