/*
 * Calls two remote procedures through Supa.insert, one that reads reactions for many messages and
 * one that sets or clears a single reaction. It turns the JSON rows they return into Reaction
 * records through one shared parser.
 */
package app.ping

import org.json.JSONArray
import org.json.JSONObject

object ReactionsRepository {
    data class Reaction(
        val messageId: Long,
        val emoji: String,
        val total: Int,
        val mine: Boolean,
    )

    /**
     * Each getX call throws if its key is missing; rows whose total is zero or less are filtered
     * out after the list is built.
     */
    fun parse(rows: JSONArray): List<Reaction> = buildList {
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            add(Reaction(
                row.getLong("message_id"),
                row.getString("emoji"),
                row.getInt("total"),
                row.getBoolean("mine"),
            ))
        }
    }.filter { it.total > 0 }

    fun load(ids: List<Long>, s: Supa.Session): List<Reaction> {
        if (ids.isEmpty()) return emptyList()
        // Duplicates are removed first, then only the last 500 ids are kept, so 620 distinct ids
        // send the final 500.
        val body = JSONObject().put("p_message_ids", JSONArray(ids.distinct().takeLast(500)))
        return parse(Supa.insert("rpc/get_ping_reactions", body, s))
    }

    fun set(id: Long, emoji: String?, s: Supa.Session): List<Reaction> {
        require(id > 0)
        // Length is counted in code points, so a heart with a variation selector counts as 2. A
        // failure throws IllegalArgumentException, which the caller's catch handles.
        require(emoji == null || emoji.codePointCount(0, emoji.length) in 1..8)
        val body = JSONObject().put("p_message_id", id).put("p_emoji", emoji ?: JSONObject.NULL)
        return parse(Supa.insert("rpc/set_ping_reaction", body, s))
    }
}
