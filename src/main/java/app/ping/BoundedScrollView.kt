/*
 * Limits its own height by replacing the parent's height spec with an AT_MOST spec of 38% of
 * screen height or 120dp, whichever is larger.
 */
package app.ping

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/** ScrollView capped at 38% of screen height, but never capped below 120dp. */
class BoundedScrollView @JvmOverloads constructor(
    c: Context,
    a: AttributeSet? = null
) : ScrollView(c, a) {
    override fun onMeasure(w: Int, h: Int) {
        // A 2000px screen at density 3 gives 760 against 360, so 760; an 800px screen gives 304,
        // raised to 360.
        val max = (resources.displayMetrics.heightPixels * 0.38f)
            .toInt().coerceAtLeast((120 * resources.displayMetrics.density).toInt())
        super.onMeasure(
            w,
            MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
        )
    }
}
