/*
 * Once a voice message is sent, converts the returned row to a Msg and upserts it into the chat
 * adapter, then clears the reply target and hides its preview.
 */
package app.ping

import android.view.View
import app.ping.MainActivity.Companion.openChatToMsg
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class VoiceSentHandler(private val adapter: ChatAdapter, private val replyTarget: Ref.ObjectRef<Msg?>,
        private val replyPreview: View, private val me: String, private val activity: MainActivity) : (JSONObject) -> Unit {

    override fun invoke(row: JSONObject) {
        adapter.upsert(openChatToMsg(me, activity, row))
        replyTarget.element = null
        replyPreview.visibility = View.GONE
    }
}
