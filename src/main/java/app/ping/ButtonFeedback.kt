/*
 * Walks a view tree recursively and wraps each Button's existing background in a theme-tinted
 * RippleDrawable.
 */
package app.ping

import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button

/** Adds touch feedback to existing buttons while keeping their custom background/shape. */
object ButtonFeedback {
    fun apply(root: View) {
        // Skipping buttons already holding a ripple keeps repeated calls from stacking wrappers.
        if (root is Button && root.background !is RippleDrawable) {
            val color = if (ThemeStore.isLight(root.context)) 0x22000000 else 0x33FFFFFF
            // With no mask, the ripple is clipped to the existing background drawn beneath it.
            root.background = RippleDrawable(ColorStateList.valueOf(color), root.background, null)
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) apply(root.getChildAt(i))
    }
}
