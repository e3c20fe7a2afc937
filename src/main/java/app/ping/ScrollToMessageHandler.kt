/*
 * Jumps to a message by id in the loaded chat rows. When that message isn't loaded, a background
 * thread fetches its body from the messages table and shows it in a dialog. All UI work from that
 * thread goes through runOnUiThread, and a missing row or any exception ends in a short toast.
 */
package app.ping

import android.app.AlertDialog
import android.widget.ListView
import android.widget.Toast

class ScrollToMessageHandler(private val rows: List<Msg>, private val listView: ListView,
        private val me: String, private val peerId: String, private val session: Supa.Session,
        private val activity: MainActivity) : (Long) -> Unit {

    override fun invoke(targetId: Long) {
        var target = -1
        // Linear scan where the first matching id wins, and target stays -1 when no row matches.
        for (i in rows.indices) { if (rows[i].id == targetId) { target = i; break } }
        if (target >= 0) { listView.smoothScrollToPosition(target); return }
        // مش موجودة في اللي محمّل — هاتها من السيرفر وأظهرها.
        Thread {
            try {
                // The filter needs the id to match and the sender and recipient to be me and
                // peerId in either direction, so a message from another conversation returns no
                // rows.
                val arr = Supa.list("messages",
                    "select=body&id=eq.$targetId&" +
                    "or=(and(sender.eq.$me,recipient.eq.$peerId),and(sender.eq.$peerId,recipient.eq.$me))",
                    session)
                activity.runOnUiThread {
                    // An empty result covers both deleted and inaccessible messages, which is why
                    // a single toast handles both cases.
                    if (arr.length() > 0) {
                        AlertDialog.Builder(activity)
                            .setTitle("الرسالة الأصلية")
                            .setMessage(arr.getJSONObject(0).optString("body"))
                            .setPositiveButton("إغلاق", null)
                            .show()
                    } else {
                        Toast.makeText(activity, "الرسالة الأصلية اتحذفت أو مش متاحة", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "تعذر تحميل الأصل، جرّب تاني", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
