/*
 * Sets up the reply swipe on the chat list by sending every touch event to
 * MainActivity.onReplyGestureTouch, along with the tracker, the list, the message rows and the
 * reply state that the gesture may set.
 */
package app.ping

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import kotlin.jvm.internal.Ref

/**
 * Touch listener for the reply gesture; coordinates, swipe flag and index sit in Ref holders, so they
 * persist across events.
 */
internal class ReplyGestureTouchListener(
    private val startX: Ref.FloatRef,
    private val startY: Ref.FloatRef,
    private val swiping: Ref.BooleanRef,
    private val tracker: ReplyGesture.Tracker,
    private val index: Ref.IntRef,
    private val listView: ListView,
    private val rows: List<Msg>,
    private val replyTarget: Ref.ObjectRef<Msg?>,
    private val chatView: View,
    private val peerName: String,
    private val replyPreview: View,
    private val composer: EditText,
    private val activity: MainActivity
) : View.OnTouchListener {
    /**
     * Returning true consumes the event, so the view's own touch handling is skipped. A null ev is
     * passed through as it is.
     */
    override fun onTouch(v: View, ev: MotionEvent?): Boolean {
        return MainActivity.onReplyGestureTouch(
            startX, startY, swiping, tracker, index, listView, rows, replyTarget,
            chatView, peerName, replyPreview, composer, activity, v, ev
        )
    }
}
