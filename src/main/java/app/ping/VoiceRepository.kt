package app.ping

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

/**
 * Voice-note drafts kept on the device (one per user and peer) and their send-once upload.
 * A draft is marked uncertain before its upload starts; an uncertain draft is checked against
 * the server before any new attempt, so a lost answer never produces a duplicate message.
 */
object VoiceRepository {
    const val BODY = "🎤 رسالة صوتية"

    data class Draft(val userId: String, val peer: String, val file: File, val seconds: Int,
                     val uncertain: Boolean = false, val replyTo: Long? = null)

    fun newFile(ctx: Context, userId: String): File {
        val dir = File(ctx.filesDir, "voice-drafts/$userId").apply { mkdirs() }
        return File(dir, "${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}.m4a")
    }

    /** Whole seconds, rounded, at least 1; throws when the file has no readable duration. */
    fun duration(file: File): Int {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(file.path)
            val ms = checkNotNull(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()) { "no duration" }
            return ((ms + 500) / 1000).toInt().coerceAtLeast(1)
        } finally { runCatching { r.release() } }
    }

    fun save(ctx: Context, draft: Draft) {
        val json = JSONObject().put("file", draft.file.path).put("seconds", draft.seconds)
            .put("uncertain", draft.uncertain).put("reply_to", draft.replyTo ?: JSONObject.NULL)
        // commit, not apply: the uncertain mark must be on disk before the upload starts.
        prefs(ctx).edit().putString(key(draft.userId, draft.peer), json.toString()).commit()
    }

    fun resume(ctx: Context, userId: String, peer: String): Draft? {
        val raw = prefs(ctx).getString(key(userId, peer), null) ?: return null
        val j = runCatching { JSONObject(raw) }.getOrNull()
        val file = j?.let { File(it.getString("file")) }
        if (j == null || file == null || !file.exists()) {
            prefs(ctx).edit().remove(key(userId, peer)).commit()
            return null
        }
        return Draft(userId, peer, file, j.optInt("seconds"), j.optBoolean("uncertain"),
            if (j.isNull("reply_to")) null else j.getLong("reply_to"))
    }

    /** Drops the draft; a possibly uploaded file is deleted remotely unless a message uses it. */
    fun discard(ctx: Context, draft: Draft, s: Supa.Session) {
        if (uncertain(ctx, draft) && existing(draft, s) == null) {
            try { PrivateMedia.delete("voice", path(draft), s) }
            catch (e: IOException) { if (!notFound(e)) throw e }
        }
        forget(ctx, draft)
    }

    /** Sends the draft exactly once and returns the message row. */
    fun send(ctx: Context, draft: Draft, s: Supa.Session): JSONObject {
        require(draft.userId == s.userId) { "draft of another account" }
        // The caller may hold a copy made before an earlier attempt marked the stored draft.
        if (uncertain(ctx, draft)) existing(draft, s)?.let { forget(ctx, draft); return it }
        val bytes = draft.file.readBytes()
        save(ctx, draft.copy(uncertain = true))
        val p = path(draft)
        PrivateMedia.upload("voice", p, bytes, s)
        val row = Supa.insert("messages", JSONObject().put("sender", s.userId).put("recipient", draft.peer)
            .put("body", BODY).put("audio_path", p).put("audio_seconds", draft.seconds)
            .put("reply_to", draft.replyTo ?: JSONObject.NULL), s).getJSONObject(0)
        forget(ctx, draft)
        return row
    }

    private fun path(d: Draft) = "${d.userId}/${d.file.name}"
    private fun key(userId: String, peer: String) = "$userId|$peer"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ping_voice_drafts", Context.MODE_PRIVATE)

    private fun uncertain(ctx: Context, d: Draft) =
        d.uncertain || resume(ctx, d.userId, d.peer)?.let { it.uncertain && it.file == d.file } == true

    private fun existing(d: Draft, s: Supa.Session): JSONObject? {
        val rows = Supa.list("messages", "select=*&sender=eq.${s.userId}&recipient=eq.${d.peer}&audio_path=eq.${path(d)}", s)
        return if (rows.length() > 0) rows.getJSONObject(0) else null
    }

    private fun notFound(e: IOException) = e.message.orEmpty().let {
        it.contains("not found", true) || it.contains("not_found", true) || it.contains("404")
    }

    private fun forget(ctx: Context, d: Draft) {
        d.file.delete()
        val stored = prefs(ctx).getString(key(d.userId, d.peer), null)
        if (stored == null || runCatching { JSONObject(stored).getString("file") == d.file.path }.getOrDefault(true))
            prefs(ctx).edit().remove(key(d.userId, d.peer)).commit()
    }
}
