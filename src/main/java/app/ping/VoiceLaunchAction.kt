/*
 * Opens a fresh voice composer for the current chat. It first closes the emoji keyboard, the voice
 * player and any earlier composer, then wires a VoiceSentHandler to receive the sent row.
 */
package app.ping

import android.view.View
import kotlin.jvm.internal.Ref

class VoiceLaunchAction(private val activity: MainActivity, private val view: View, private val session: Supa.Session,
        private val peerId: String, private val peerName: String, private val replyTarget: Ref.ObjectRef<Msg?>,
        private val adapter: ChatAdapter, private val replyPreview: View, private val me: String) : () -> Unit {

    override fun invoke() {
        // Does nothing unless this chat view is still the root's first child and the same user is
        // signed in, so a late call after navigating away or switching account is ignored.
        if (activity.root.getChildAt(0) === view && activity.session?.userId == session.userId) {
            activity.emojiKeyboard?.close(); activity.voicePlayer?.close()
            activity.voiceComposer?.dismiss(); activity.voiceComposer?.dispose()
            activity.voiceComposer = VoiceComposer(activity, session, peerId, peerName,
                replyTarget.element?.id, VoiceSentHandler(adapter, replyTarget, replyPreview, me, activity))
            activity.voiceComposer?.open()
        }
    }
}
