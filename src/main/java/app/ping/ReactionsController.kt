/*
 * Loads and changes emoji reactions on chat messages on background threads, and applies the
 * results to the adapter on the UI thread only while isCurrent() holds. refresh reads reactions
 * for every adapter row at most once per ten seconds. show opens a bottom dialog of emoji choices,
 * and choose sends the chosen emoji. The busy, reading and revision fields work together so that a
 * write blocks reads and a read started before a write is thrown away.
 */
package app.ping

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class ReactionsController(
    private val activity: Activity,
    private val session: Supa.Session,
    private val adapter: ChatAdapter,
    private val isCurrent: () -> Boolean,
) {
    /**
     * True while a set call is running; it blocks refresh, show and any further choice until the
     * call returns.
     */
    private var busy = false
    private var reading = false
    /**
     * Bumped by each write; refresh compares it against its captured copy to detect a write
     * started during its load.
     */
    private var revision = 0L
    /**
     * MIN_VALUE means no refresh has succeeded yet, so the throttle is skipped.
     */
    private var refreshedAt = Long.MIN_VALUE

    fun refresh() {
        val now = SystemClock.elapsedRealtime()
        if (!isCurrent() || busy || reading) return
        // If the last success was at 5000 ms and now is 12000 ms, the 7000 ms gap is under 10000
        // and the call returns; a failed load never sets refreshedAt, so the next call retries at
        // once.
        if (refreshedAt != Long.MIN_VALUE && now - refreshedAt < 10_000L) return
        reading = true
        val expected = revision
        // The ids are captured on the UI thread before the worker thread starts.
        val ids = adapter.rows.map(Msg::id)
        Thread {
            val result = runCatching { ReactionsRepository.load(ids, session) }
            activity.runOnUiThread {
                reading = false
                // The result is dropped if any write began after the load started, even one that
                // has already finished, because the write's own result holds the newer state.
                if (!isCurrent() || expected != revision || busy) return@runOnUiThread
                result.onSuccess { reactions ->
                    adapter.setReactions(reactions)
                    // The stamp is the time the request started, not the time it finished.
                    refreshedAt = now
                }
            }
        }.start()
    }

    fun show(message: Msg) {
        if (busy || !isCurrent()) return
        val dialog = Dialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            setBackgroundResource(R.drawable.bg_update_glass)
        }
        root.addView(TextView(activity).apply {
            text = "تفاعلك على الرسالة"
            textSize = 18f
            setTextColor(activity.getColor(R.color.text))
            setPadding(0, 0, 0, dp(12))
        })
        val row = LinearLayout(activity)
        // Six fixed emoji share the row equally, with zero width and weight 1 each.
        listOf("❤️", "👍", "😂", "😮", "😢", "🔥").forEach { emoji ->
            row.addView(TextView(activity).apply {
                gravity = Gravity.CENTER
                textSize = 26f
                EmojiArt.render(this, emoji)
                contentDescription = "تفاعل $emoji"
                setOnClickListener { choose(dialog, message, emoji) }
            }, LinearLayout.LayoutParams(0, dp(52), 1f))
        }
        root.addView(row)
        root.addView(Button(activity).apply {
            text = "إزالة تفاعلي"
            setTextColor(Color.WHITE)
            backgroundTintList = null
            setBackgroundResource(R.drawable.bg_field)
            // A null emoji asks the server to remove this user's reaction.
            setOnClickListener { choose(dialog, message, null) }
        })
        ThemeStore.apply(root, ThemeStore.current(activity))
        dialog.setContentView(root)
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    private fun choose(dialog: Dialog, message: Msg, emoji: String?) {
        // The dialog closes even when the choice is then ignored because a write is running or the
        // screen is no longer current.
        dialog.dismiss()
        if (busy || !isCurrent()) return
        busy = true
        // This is bumped before the thread starts so that a refresh already in flight discards its
        // result.
        revision++
        Thread {
            try {
                val reactions = ReactionsRepository.set(message.id, emoji, session)
                activity.runOnUiThread {
                    busy = false
                    if (isCurrent()) adapter.updateReactions(message.id, reactions)
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    busy = false
                    if (isCurrent()) {
                        Toast.makeText(activity, "تعذر حفظ التفاعل. لم نغيّر المعروض، جرّب تاني.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    /**
     * The result is truncated: 14 dp at density 2.75 is 38.5, which becomes 38 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
