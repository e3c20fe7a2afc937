/*
 * Switches between the soft keyboard and an emoji panel held in a FrameLayout appended to root.
 * The insets listener records the keyboard height (IME inset minus navigation bar). It also shows
 * the panel once the keyboard has hidden while the panel is wanted. open() sets wanted and hides
 * the keyboard, so the panel appears at once or on the next insets pass. close() clears wanted and
 * hides the host; the toggle button and composer touches both route through these, and the button
 * glyph shows the input a tap switches to.
 */
package app.ping

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class EmojiKeyboardController(
  private val activity: Activity,
  private val root: LinearLayout,
  private val composer: EditText,
  private val button: TextView
) {
  /**
   * Added to root with zero height; showPanel sets the real height before making it visible.
   */
  val host = FrameLayout(activity).apply {
    tag = "emoji_host"
    visibility = View.GONE
  }
  /**
   * True from open() until close(), including the gap while the keyboard is still hiding.
   */
  private var wanted = false
  /**
   * Pixels; 0 means no keyboard height seen yet.
   */
  private var measuredHeight = 0
  private val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

  init {
    root.addView(host, LinearLayout.LayoutParams(MATCH_PARENT, 0))
    ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
      val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
      val navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
      val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
      // For example, IME 900 and navigation 120 give measuredHeight 780.
      if (visible && ime > navigation) {
        measuredHeight = ime - navigation
        if (host.visibility == View.VISIBLE) {
          val panelSearch = host.findViewWithTag<EditText>("emoji_search")
          // When the keyboard rises over a visible panel, the panel stays only if its search field
          // has focus; otherwise the keyboard replaces it.
          if (panelSearch?.hasFocus() == true) {
            // Root height minus 140dp, clamped between 170dp and max(measuredHeight, 170dp); at
            // density 2 with root 2000, 1720 is clamped to 780.
            host.layoutParams.height = (root.height - (140 * activity.resources.displayMetrics.density).toInt())
              .coerceIn(
                (170 * activity.resources.displayMetrics.density).toInt(),
                measuredHeight.coerceAtLeast(
                  (170 * activity.resources.displayMetrics.density).toInt()
                )
              )
            host.requestLayout()
          } else {
            wanted = false
            host.visibility = View.GONE
            setButton(false)
          }
        }
      }
      // The deferred half of open(): the panel appears only after the keyboard is gone.
      if (!visible && wanted) showPanel()
      insets
    }
    button.setOnClickListener {
      // Checking wanted too lets a tap cancel a panel still waiting for the keyboard to hide.
      if (wanted || host.visibility == View.VISIBLE) {
        close()
        composer.requestFocus()
        imm.showSoftInput(composer, InputMethodManager.SHOW_IMPLICIT)
      } else {
        open()
      }
    }
    composer.setOnTouchListener { _, _ ->
      if (host.visibility == View.VISIBLE) close()
      // Returning false leaves the touch to the EditText, so it can still take focus.
      false
    }
    // Asks for an early insets pass so measuredHeight can be filled before the first open().
    ViewCompat.requestApplyInsets(root)
    setButton(false)
  }

  private fun setButton(keyboard: Boolean) {
    if (keyboard) {
      button.text = "⌨"
      button.contentDescription = "التبديل للوحة المفاتيح"
    } else {
      EmojiArt.render(button, "😊")
      button.contentDescription = "التبديل للإيموجي"
    }
  }

  internal fun rememberHeight(height: Int) {
    // Zero or negative heights keep the previous value.
    if (height > 0) measuredHeight = height
  }

  fun open() {
    wanted = true
    // Read before hiding, since hiding changes what the next insets pass reports.
    val keyboardVisible =
      ViewCompat.getRootWindowInsets(root)?.isVisible(WindowInsetsCompat.Type.ime()) == true
    imm.hideSoftInputFromWindow(composer.windowToken, 0)
    if (!keyboardVisible) showPanel()
  }

  private fun showPanel() {
    // Skips a second show, or a show after close() cleared wanted.
    if (!wanted || host.visibility == View.VISIBLE) return
    // Fallback is 34% of screen height, at least 220dp: 2400px at density 3 gives 816 over 660.
    val height = measuredHeight.takeIf { it > 0 }
      ?: (activity.resources.displayMetrics.heightPixels * 0.34f).toInt()
        .coerceAtLeast((220 * activity.resources.displayMetrics.density).toInt())
    host.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, height)
    host.removeAllViews()
    host.addView(
      EmojiPanel.create(
        activity,
        { emoji ->
          val start = composer.selectionStart.coerceAtLeast(0)
          val end = composer.selectionEnd.coerceAtLeast(start)
          composer.text.replace(start, end, emoji.sequence)
          composer.setSelection(start + emoji.sequence.length)
        },
        { EmojiArt.deleteBefore(composer) },
        { close() },
        true
      )
    )
    host.visibility = View.VISIBLE
    setButton(true)
  }

  fun close(): Boolean {
    // True only if the panel was shown or pending.
    val was = wanted || host.visibility == View.VISIBLE
    wanted = false
    host.visibility = View.GONE
    setButton(false)
    return was
  }
}
