/*
 * Function object that turns a message JSON row into a Msg through MainActivity.openChatToMsg.
 */
package app.ping

import org.json.JSONObject

internal class OpenChatToMsg(
    private val me: String,
    private val activity: MainActivity
) : (JSONObject) -> Msg {
    override fun invoke(it: JSONObject): Msg = MainActivity.openChatToMsg(me, activity, it)
}
