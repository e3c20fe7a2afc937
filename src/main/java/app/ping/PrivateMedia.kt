/*
 * Reads, writes and deletes objects in named storage buckets through Supa.request, and decodes
 * downloaded bytes into a Bitmap.
 */
package app.ping

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.URLConnection

/** Files in the private storage buckets ("media", "avatars", "voice"), read and written with the user's session. */
object PrivateMedia {
    /**
     * With a null session no Authorization header is sent, so the request carries only the apikey.
     */
    fun download(bucket: String, path: String, s: Supa.Session?): ByteArray = Supa.request("GET", "storage/v1/object/$bucket/$path", s)

    fun upload(bucket: String, path: String, bytes: ByteArray, s: Supa.Session) {
        // The MIME type comes from the path's extension; an unknown extension falls back to
        // application/octet-stream.
        val type = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
        // x-upsert replaces any object already stored at the same path.
        Supa.request("POST", "storage/v1/object/$bucket/$path", s, bytes, "x-upsert" to "true", "Content-Type" to type)
    }

    fun delete(bucket: String, path: String, s: Supa.Session) { Supa.request("DELETE", "storage/v1/object/$bucket/$path", s) }

    /**
     * decodeByteArray returns null for bytes it cannot decode, and that becomes an IOException
     * with a message for the user.
     */
    fun bitmap(bytes: ByteArray): Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("الملف ده مش صورة، اختار صورة تانية")
}
