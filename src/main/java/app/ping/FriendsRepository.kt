/*
 * Loads the signed-in user's contacts and profile search results from a Supabase backend, maps the
 * JSON rows into UserRow values carrying a FriendState, and sends or accepts friend requests.
 * Search takes a contact list from an earlier load and copies each matching contact's state and
 * relation id onto the results. Requesting first looks for a friendship row in either direction,
 * so there is at most one insert per pair.
 */
package app.ping

import org.json.JSONArray
import org.json.JSONObject

object FriendsRepository {
    data class Snapshot(val rows: List<UserRow>, val capped: Boolean = false)

    fun load(s: Supa.Session): Snapshot = parse(Supa.insert("rpc/list_ping_contacts", JSONObject(), s))

    /**
     * Rows are sorted by lowercased name, and capped is set once the response holds 1000 or more
     * rows. An unknown relationship value throws and aborts the whole parse.
     */
    internal fun parse(data: JSONArray): Snapshot {
        val rows = (0 until data.length()).map { i ->
            val r = data.getJSONObject(i)
            val relation = r.getString("relationship")
            // The relationship is resolved before any other field is read
            val state = when (relation) {
                "accepted" -> FriendState.FRIEND
                "pending_out" -> FriendState.OUTGOING
                "pending_in" -> FriendState.INCOMING
                else -> error("Unsupported relationship")
            }
            UserRow(
                uid = r.getString("contact_id"),
                name = r.optString("display_name").ifBlank { r.optString("handle") },
                handle = r.optString("handle"),
                state = state,
                fid = r.getLong("relation_id"),
            )
        }.sortedBy { it.name.lowercase() }
        return Snapshot(rows, data.length() >= 1000)
    }

    fun cleanQuery(q: String): String = q.trim().removePrefix("@").take(80)

    fun search(q: String, s: Supa.Session, known: List<UserRow>): List<UserRow> {
        val clean = cleanQuery(q)
        // After cleaning, "@a" is one character long, so this throws IllegalArgumentException.
        require(clean.length >= 2)
        val rows = Supa.insert("rpc/search_ping_profiles", JSONObject().put("query_text", clean), s)
        val out = mutableListOf<UserRow>()
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i); val id = r.getString("id"); if (id == s.userId) continue
            val existing = known.firstOrNull { it.uid == id }
            // Profiles missing from known get NONE and fid 0.
            out += UserRow(id, r.optString("display_name").ifBlank { r.optString("handle") }, r.optString("handle"), existing?.state ?: FriendState.NONE, existing?.fid ?: 0L)
        }
        return out
    }

    private fun relation(uid: String, s: Supa.Session) = Supa.list("friendships", "select=id,requester,addressee,status&or=(and(requester.eq.${s.userId},addressee.eq.$uid),and(requester.eq.$uid,addressee.eq.${s.userId}))&limit=1", s)

    fun request(uid: String, s: Supa.Session) {
        require(uid != s.userId)
        // If a row already exists in either direction, nothing is inserted; if the insert fails
        // but a row exists afterwards, the error is ignored.
        if (relation(uid, s).length() > 0) return
        try { Supa.insert("friendships", JSONObject().put("requester", s.userId).put("addressee", uid).put("status", "pending"), s) }
        catch (e: Exception) { if (relation(uid, s).length() == 0) throw e }
    }

    fun accept(id: Long, s: Supa.Session) {
        val updated = Supa.update("friendships", "id=eq.$id&addressee=eq.${s.userId}&status=eq.pending", JSONObject().put("status", "accepted"), s)
        // Only a pending row addressed to the current user can match; any other id updates zero
        // rows, so this check throws.
        check(updated.length() == 1 && updated.getJSONObject(0).optString("status") == "accepted")
    }
}
