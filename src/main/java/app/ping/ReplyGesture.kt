/*
 * Decides when a drag counts as a reply swipe. Tracker locks each gesture into vertical or
 * horizontal; call reset at the start of each gesture and then move for each update.
 */
package app.ping

import kotlin.math.abs

/** Pure gestural contract for the reply swipe. */
internal object ReplyGesture {
    const val TRIGGER_DP = 64f
    private const val VERTICAL_SLOP_DP = 12f

    /**
     * At density 2 the trigger is 128 px, and horizontal movement must also exceed 1.8 times the
     * vertical: dx 130, dy 70 passes, because 130 is greater than 126.
     */
    fun shouldReply(dx: Float, dy: Float, density: Float): Boolean =
        abs(dx) >= TRIGGER_DP * density && abs(dx) > abs(dy) * 1.8f

    class Tracker(private val density: Float) {
        private var vertical = false
        private var horizontal = false

        fun reset() {
            vertical = false
            horizontal = false
        }

        fun move(dx: Float, dy: Float): Boolean {
            // Once marked vertical, a gesture cannot turn into a reply until reset, and a gesture
            // already marked horizontal is never marked vertical.
            if (!horizontal && abs(dy) > VERTICAL_SLOP_DP * density && abs(dy) > abs(dx)) vertical = true
            if (!vertical && shouldReply(dx, dy, density)) horizontal = true
            return horizontal
        }
    }
}
