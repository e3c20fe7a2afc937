/*
 * Loads profile avatar bitmaps into TextViews on a three-thread pool, keyed by signed-in user and
 * profile id. bind tags the view with the key, shows a placeholder, and reuses a cached bitmap
 * younger than 30 seconds. Otherwise it looks up the avatar path, downloads and decodes it, caches
 * it and posts it to the view. applyIfCurrent compares the view's tag, so a recycled view ignores
 * results meant for another key.
 */
package app.ping

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.LruCache
import android.widget.TextView
import java.util.concurrent.Executors

/** Loads profile avatars into TextViews, caching them briefly and ignoring stale async results. */
object AvatarUi {
    /**
     * at holds elapsedRealtime milliseconds from when the bitmap was fetched.
     */
    private data class Entry(val bitmap: Bitmap, val at: Long)
    private val cache = object : LruCache<String, Entry>(24) {}
    private val work = Executors.newFixedThreadPool(3)

    /**
     * The key must match the format built in bind, with account being the session's user id.
     */
    fun invalidate(account: String, uid: String) { cache.remove("$account|$uid") }

    fun bind(v: TextView, uid: String, s: Supa.Session) {
        val key = "${s.userId}|$uid"; v.setTag(R.id.avatar, key); v.setBackgroundResource(R.drawable.bg_logo)
        // An expired entry stays cached but is refetched; cached at 10_000 and read at 45_000
        // gives 35_000, so it is not reused.
        cache[key]?.let { if (SystemClock.elapsedRealtime() - it.at < 30_000) { applyIfCurrent(v, key, it.bitmap); return } }
        // runCatching swallows lookup, download and decode failures, leaving the placeholder
        // shown.
        work.execute { runCatching {
            val rows = Supa.list("profiles", "select=avatar&id=eq.$uid", s)
            if (rows.length() > 0) {
                val path = rows.getJSONObject(0).optString("avatar")
                // Only accept avatars stored under the user's own folder
                if (!path.startsWith("$uid/")) { cache.remove(key); return@runCatching }
                val bitmap = PrivateMedia.bitmap(PrivateMedia.download("avatars", path, s))
                cache.put(key, Entry(bitmap, SystemClock.elapsedRealtime()))
                v.post { applyIfCurrent(v, key, bitmap) }
            }
        } }
    }

    internal fun applyIfCurrent(v: TextView, key: String, bitmap: Bitmap) {
        if (v.getTag(R.id.avatar) == key) { v.text = ""; v.background = CircularAvatarDrawable(bitmap) }
    }
}
