/*
 * Builds the rows for the thread, channel and status screens from `Supa.list` queries made with
 * the caller's session. Each method reads rows sorted newest first and uses `putIfAbsent`, so only
 * the first (newest) row per key is kept. Display names come from one batched `profiles` query,
 * and a blank `display_name` falls back to `handle`. All timestamps pass through `timeLabel`. The
 * object keeps no state between calls.
 */
package app.ping

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object ScreenRepository {
  data class StatusSnapshot(
      val mine: List<StatusRow>,
      val friends: List<StatusRow>,
      val myName: String,
  )

  fun threads(s: Supa.Session): List<ThreadRow> {
    val rows = Supa.list(
        "messages",
        "select=sender,recipient,body,created_at,audio_path,media_path" +
            "&or=(sender.eq.${s.userId},recipient.eq.${s.userId})&order=created_at.desc&limit=300",
        s,
    )
    val latest = mutableMapOf<String, JSONObject>()
    for (i in 0 until rows.length()) {
      val row = rows.getJSONObject(i)
      // The peer is whichever side is not the current user. A message to oneself puts the user's
      // own id in as the peer.
      val peer = if (row.getString("sender") == s.userId) "recipient" else "sender"
      latest.putIfAbsent(row.getString(peer), row)
    }
    /**
     * Skips the profile lookup when there are no threads, so no empty `in.()` filter is sent.
     */
    val names = if (latest.isEmpty()) mutableMapOf() else {
      val ids = latest.keys.joinToString(",")
      val p = Supa.list("profiles", "select=id,display_name,handle&id=in.($ids)", s)
      (0 until p.length()).associate {
        val u = p.getJSONObject(it)
        u.getString("id") to (u.optString("display_name").ifBlank { u.optString("handle") })
      }.toMutableMap()
    }
    return latest.map { (uid, r) ->
      val name = names[uid] ?: "حساب"
      // Audio is checked before media, so a row that has both shows the voice label.
      val preview = when {
        !r.isNull("audio_path") -> VoiceRepository.BODY
        !r.isNull("media_path") -> r.optString("body").takeUnless { it == PhotoFlow.PHOTO_BODY } ?: PhotoFlow.PHOTO_BODY
        else -> r.optString("body")
      }
      ThreadRow(uid, name, preview, timeLabel(r.optString("created_at")))
    }
  }

  /**
   * `groups` picks channels whose kind is `group` or every other kind. Memberships are read first,
   * and an empty result returns at once, so the later `in.()` filters are never empty.
   */
  fun channels(s: Supa.Session, groups: Boolean): List<ChannelRow> {
    val memberships =
        Supa.list("channel_members", "select=channel_id&user_id=eq.${s.userId}", s)
    val ids = (0 until memberships.length()).map { memberships.getJSONObject(it).getString("channel_id") }
    if (ids.isEmpty()) return emptyList()
    val filter = if (groups) "eq.group" else "neq.group"
    val rows = Supa.list(
        "channels",
        "select=id,title,name,kind&kind=$filter&id=in.(${ids.joinToString(",")})",
        s,
    )
    // The 200-row limit is shared across all channels. A channel with no message among those rows
    // shows the placeholder text and an empty time.
    val recent = Supa.list(
        "channel_messages",
        "select=channel_id,body,created_at&channel_id=in.(${ids.joinToString(",")})" +
            "&order=created_at.desc&limit=200",
        s,
    )
    val latest = mutableMapOf<String, JSONObject>()
    for (i in 0 until recent.length()) recent.getJSONObject(i).let { latest.putIfAbsent(it.getString("channel_id"), it) }
    return (0 until rows.length()).map { i ->
      val r = rows.getJSONObject(i)
      val id = r.getString("id")
      val last = latest[id]
      ChannelRow(
          id,
          r.optString("title").ifBlank { r.optString("name") },
          last?.optString("body") ?: "ابدأ أول رسالة",
          timeLabel(last?.optString("created_at") ?: ""),
      )
    }
  }

  /**
   * Friends are accepted friendships in either direction. The user's own id is added to the
   * authors so their own statuses are fetched too.
   */
  fun statuses(s: Supa.Session): StatusSnapshot {
    val links = Supa.list(
        "friendships",
        "select=requester,addressee&status=eq.accepted" +
            "&or=(requester.eq.${s.userId},addressee.eq.${s.userId})",
        s,
    )
    val friendIds = (0 until links.length()).map { i ->
      val f = links.getJSONObject(i)
      (if (f.getString("requester") == s.userId) f.getString("addressee") else f.getString("requester"))
    }.toSet()
    val authors = friendIds + s.userId
    val rows = Supa.list(
        "statuses",
        "select=id,author,body,bg,created_at&author=in.(${authors.joinToString(",")})" +
            "&order=created_at.desc&limit=100",
        s,
    )
    // Names are fetched only for authors who actually have status rows.
    val lookup = (0 until rows.length()).map { rows.getJSONObject(it).getString("author") }
        .filter(authors::contains).toSet()
    val names = mutableMapOf<String, String>()
    if (lookup.isNotEmpty()) {
      val ids = lookup.joinToString(",")
      val p = Supa.list("profiles", "select=id,display_name,handle&id=in.($ids)", s)
      for (i in 0 until p.length()) {
        val u = p.getJSONObject(i)
        names[u.getString("id")] = u.optString("display_name").ifBlank { u.optString("handle") }
      }
    }
    val all = (0 until rows.length()).mapNotNull { i ->
      val r = rows.getJSONObject(i)
      val uid = r.getString("author")
      if (uid !in authors) return@mapNotNull null
      StatusRow(
          uid, names[uid] ?: "حساب", r.optString("body"), r.optString("bg"),
          timeLabel(r.optString("created_at")), r.getLong("id"), uid == s.userId,
      )
    }
    // `myName` is found only if the user has a status among the fetched rows; otherwise the fixed
    // label is used.
    return StatusSnapshot(all.filter(StatusRow::mine), all.filterNot(StatusRow::mine),
        names[s.userId] ?: "حالتي")
  }

  /**
   * `take(19)` cuts off fractional seconds and any zone suffix so the pattern matches. For
   * example, 14:30 UTC shows as 17:30 on a UTC+3 device. An empty string fails to parse and yields
   * "".
   */
  internal fun timeLabel(iso: String): String = try {
    // Parses a UTC timestamp and formats it as local HH:mm; empty on failure.
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }.parse(iso.take(19))?.let {
      SimpleDateFormat("HH:mm", Locale.getDefault()).format(it)
    }.orEmpty()
  } catch (_: Throwable) { "" }
}
