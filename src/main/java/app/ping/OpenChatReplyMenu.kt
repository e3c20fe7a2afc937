/*
 * Passes one message and the chat's reply state (the shared replyTarget holder, the preview, the
 * composer and the chat view) to MainActivity.chooseReply.
 */
package app.ping

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class OpenChatReplyMenu(
    private val msg: Msg,
    private val replyTarget: Ref.ObjectRef<Msg?>,
    private val v: View,
    private val peerName: String,
    private val replyPreview: View,
    private val composer: EditText,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        MainActivity.chooseReply(
            replyTarget,
            v,
            peerName,
            replyPreview,
            composer,
            activity,
            msg
        )
    }
}
