/*
 * Converts a message row and upserts it into the adapter, skipping null. It runs on the caller's
 * thread and posts nothing.
 */
package app.ping

import org.json.JSONObject

internal class OpenChatUpsert(private val adapter: ChatAdapter, private val me: String, private val activity: MainActivity) : (JSONObject?) -> Unit {
    override fun invoke(it: JSONObject?) {
        it?.let { adapter.upsert(MainActivity.openChatToMsg(me, activity, it)) }
    }
}
