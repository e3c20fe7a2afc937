/*
 * Send callback for a chat: it passes the composer, the shared reply-target holder and preview,
 * the peer, the session, the adapter and the chat view to MainActivity.doSend. Because replyTarget
 * is a Ref, a reply chosen elsewhere is what doSend sees.
 */
package app.ping

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class OpenChatSend(
    private val composer: EditText,
    private val replyTarget: Ref.ObjectRef<Msg?>,
    private val replyPreview: View,
    private val peerId: String,
    private val session: Supa.Session,
    private val activity: MainActivity,
    private val adapter: ChatAdapter,
    private val me: String,
    private val v: View,
    private val peerName: String
) : () -> Unit {
    override fun invoke() {
        MainActivity.doSend(
            composer,
            replyTarget,
            replyPreview,
            peerId,
            session,
            activity,
            adapter,
            me,
            v,
            peerName
        )
    }
}
