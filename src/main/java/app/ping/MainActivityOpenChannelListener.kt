/*
 * Applies realtime changes for one open channel: rows from tables other than channel_messages are
 * ignored, deletes remove the old row's id, and other rows are upserted only if their channel_id
 * matches, with every adapter change posted to the UI thread.
 */
package app.ping

import org.json.JSONObject

internal class MainActivityOpenChannelListener(
    private val activity: MainActivity,
    private val channelId: String,
    private val adapter: ChatAdapter,
    private val me: String
) : Supa.ChangeListener {
    override fun onChange(event: String, table: String, record: JSONObject?, old: JSONObject?) {
        if (table != "channel_messages") return
        if (event == "DELETE") {
            old?.optLong("id")?.let { id -> activity.runOnUiThread { adapter.remove(id) } }
            return
        }
        val r = record ?: return
        if (r.optString("channel_id") != channelId) return
        activity.runOnUiThread { adapter.upsert(MainActivity.openChannelToMsg(me, activity, r)) }
    }
}
