/*
 * Keeps the set of user ids holding the ping_official badge and decorates name TextViews with it.
 * refresh fetches badge rows and replaces the set in a single write; bind reads it, so a badge
 * appears only after a refresh has included that user. style adds or clears the end drawable, the
 * accessibility text and a click listener that opens the explanation dialog.
 */
package app.ping

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

/** Shows the official-account badge and its explanation dialog. */
object BadgeUi {
    const val explanation = "حساب رسمي معتمد من إدارة Ping\n\nاعتماد إداري يدوي فقط، مش تحقق ببطاقة الهوية أو إثبات لهوية حكومية. للحساب المعتمد أولوية أعلى في الدعم العادي، بدون صلاحيات تحكم إضافية. بلاغات الأمان والخصوصية وفقدان البيانات عاجلة للجميع."

    /**
     * Volatile so a set assigned by refresh on one thread is seen by bind on another; the set is
     * replaced whole, never mutated.
     */
    @Volatile
    private var official: Set<String> = emptySet()

    fun refresh(s: Supa.Session) {
        val rows = Supa.list("account_badges", "select=user_id,kind", s)
        official = buildList {
            for (i in 0 until rows.length()) {
                // Rows of other kinds are skipped; getString throws if a matching row lacks
                // user_id, aborting refresh before assignment so the old set stays.
                rows.getJSONObject(i).takeIf { it.optString("kind") == "ping_official" }?.getString("user_id")?.let(::add)
            }
        }.toSet()
    }

    fun bind(v: TextView, uid: String) =
        style(v, official.contains(uid))

    fun style(v: TextView, show: Boolean) {
        v.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (show) R.drawable.ic_ping_official else 0, 0)
        // Converts 6dp to pixels, for example 12px at density 2.0.
        v.compoundDrawablePadding = (6 * v.resources.displayMetrics.density).toInt()
        if (show) {
            // Built from the current text, so the name must be set before style is called.
            v.contentDescription = "${v.text}، حساب رسمي معتمد من إدارة Ping"
            v.setOnClickListener {
                val d = Dialog(v.context)
                val content = LayoutInflater.from(v.context).inflate(R.layout.dialog_badge_explanation, null)
                content.findViewById<TextView>(android.R.id.message).text = explanation
                content.findViewById<Button>(R.id.badge_close).setOnClickListener { d.dismiss() }
                d.setContentView(content)
                d.setCanceledOnTouchOutside(true); d.show()
                // Window changes follow show; the transparent background lets the layout's own
                // shape show through.
                d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Width is 90% of the screen, for example 972px on a 1080px-wide display.
                d.window?.setLayout((v.resources.displayMetrics.widthPixels * 0.90).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
        } else { v.contentDescription = v.text; v.setOnClickListener(null); v.isClickable = false }
    }
}
