package app.ping

import android.graphics.Bitmap
import android.util.LruCache

/** Decoded bitmaps by path, bounded to 16 MiB of pixel memory. LruCache is thread-safe. */
class ImageCache {
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }

    fun get(path: String): Bitmap? = cache.get(path)
    fun put(path: String, bitmap: Bitmap) { cache.put(path, bitmap) }
}
