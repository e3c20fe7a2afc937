package app.ping

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import kotlin.jvm.internal.Ref

/**
 * Touch listener for the reply gesture; coordinates, flag and index sit in Ref holders, so they
 * persist across events.
 */
internal class ReplyGestureTouchListener(
    private val startX: Ref.FloatRef,
    private val startY: Ref.FloatRef,
    private val flag: Ref.BooleanRef,
    private val tracker: ReplyGesture.Tracker,
    private val index: Ref.IntRef,
    private val listView: ListView,
    private val list: List<*>,
    private val refA: Ref.ObjectRef<*>,
    private val view1: View,
    private val text: String,
    private val view2: View,
    private val input: EditText,
    private val activity: MainActivity
) : View.OnTouchListener {
    override fun onTouch(v: View, ev: MotionEvent?): Boolean {
        // True marks the event consumed, and the view's own onTouchEvent is then skipped.
        return MainActivity.onReplyGestureTouch(
            startX, startY, flag, tracker, index, listView, list, refA,
            view1, text, view2, input, activity, v, ev
        )
    }
}
