/*
 * Gives a view a short fade from 0.94 to full alpha, skipped when system animations are off.
 */
package app.ping

import android.animation.ValueAnimator
import android.os.Build
import android.view.View

object SectionMotion {
  fun enter(view: View) {
    // Cancels any running fade and resets alpha first, so a skipped or interrupted fade never
    // leaves the view dimmed.
    view.animate().cancel()
    view.alpha = 1f
    if (!enabled()) return
    view.alpha = 0.94f
    view.animate()
        .alpha(1f)
        .setDuration(120L)
        .withEndAction { view.alpha = 1f }
        .start()
  }

  /**
   * Before API 26 `areAnimatorsEnabled` is unavailable, so animation counts as enabled.
   */
  internal fun enabled(): Boolean =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
          ValueAnimator.areAnimatorsEnabled()
}
