/*
 * Lets the user pick one image, shows it in a preview dialog, re-encodes it as JPEG, and uploads
 * it to private storage. After the upload it either inserts a message row or sets the user's
 * profile avatar. choose opens a GalleryPicker whose fallback launches the system document picker,
 * and result later hands the picked Uri to the stored callback. The host activity must forward its
 * resume, background, close, permission-result and activity-result events here. In preview, the
 * dialog's listeners and worker threads share state through captured local vars, and the cancel
 * and failure paths delete the upload when no row refers to it.
 */
package app.ping

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class PhotoFlow(
    private val activity: Activity
) {
    companion object {
        /**
         * Used as the message body whenever the caption is blank.
         */
        const val PHOTO_BODY = "📷 صورة"
        /**
         * The request code that external passes to startActivityForResult and that result matches;
         * any other code makes result return false so the host can route it elsewhere.
         */
        const val REQUEST = 710

        /**
         * Trims the caption and falls back to PHOTO_BODY when nothing is left, so "  hi " gives
         * "hi" and "   " gives PHOTO_BODY.
         */
        fun photoBody(caption: String): String =
            caption.trim().ifBlank { PHOTO_BODY }
    }

    /**
     * Set only between launching the document picker and its result; result and close clear it so
     * a stale callback is never invoked.
     */
    private var destination: ((Uri) -> Unit)? = null
    private var gallery: GalleryPicker? = null

    fun choose(onPicked: (Uri) -> Unit) {
        // Closes any previous picker first so that only the newest one stays open and receives
        // refresh and permission calls.
        gallery?.close()
        val picker = GalleryPicker(
            activity,
            onPicked,
            { external(onPicked) }
        )
        picker.open()
        gallery = picker
    }

    private fun external(onPicked: (Uri) -> Unit) {
        destination = onPicked
        // The Uri comes back later through result, which must be called from the activity's result
        // handler.
        activity.startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                // The read grant lets the callback open the returned content Uri.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            REQUEST
        )
    }

    fun resume() {
        gallery?.refresh()
    }

    fun background() {
        gallery?.background()
    }

    fun close() {
        gallery?.close()
        gallery = null
        destination = null
    }

    fun permissionResult(requestCode: Int): Boolean {
        // Only code 711 is handled; true is returned even when no picker is open, so the caller
        // treats the code as consumed.
        if (requestCode != 711) return false
        gallery?.permissionResult()
        return true
    }

    fun result(
        request: Int,
        result: Int,
        data: Intent?
    ): Boolean {
        if (request != REQUEST) return false
        // The callback is taken and cleared before the outcome is checked, so a cancelled or empty
        // result also drops it, and a repeated result with the same code delivers nothing.
        val callback = destination
        destination = null
        if (
            result != Activity.RESULT_OK ||
            data == null
        ) {
            return true
        }
        val uri = data.data
        // Nothing is delivered if close ran while the picker was open.
        if (uri != null && callback != null) {
            callback(uri)
        }
        return true
    }

    /**
     * A null recipient switches to avatar mode; onSuccess then gets null, otherwise the inserted
     * message row or the row found by a retry.
     */
    fun preview(
        uri: Uri,
        s: Supa.Session,
        bucket: String,
        recipient: String? = null,
        onSuccess: (JSONObject?) -> Unit
    ) {
        val dialog = Dialog(activity)
        val view = activity.layoutInflater.inflate(
            R.layout.dialog_photo_preview,
            null
        )
        val photo =
            view.findViewById<ImageView>(R.id.photo_preview)
        val caption =
            view.findViewById<EditText>(R.id.photo_caption)
        val status =
            view.findViewById<TextView>(R.id.photo_status)
        val send =
            view.findViewById<Button>(R.id.photo_send)
        val cancel =
            view.findViewById<Button>(R.id.photo_cancel)
        if (recipient == null) {
            // The caption is hidden in avatar mode, where the message body is never used.
            caption.visibility = View.GONE
        }
        // Stays disabled until the worker thread has finished encoding the image.
        send.isEnabled = false
        var encoded: ByteArray? = null
        var sending = false
        var cancelled = false
        var uploaded = false
        // Fixed once per dialog, so every retry and every cleanup query targets the same object
        // name under the user's id.
        val path =
            "${s.userId}/${UUID.randomUUID()}.jpg"
        // Deletes the uploaded file in the background when nothing references it.
        fun cleanupUnused() {
            // Does nothing without an upload; otherwise any message with this media_path, or in
            // avatar mode the user's own profile with this avatar, counts as a use and keeps the
            // file.
            if (!uploaded) return
            Thread {
                // Failures are swallowed, so a failed query or delete leaves the file in place and
                // shows nothing.
                runCatching {
                    val used = if (recipient != null) {
                        Supa.list(
                            "messages",
                            "select=id" +
                                "&media_path=eq.$path",
                            s
                        )
                    } else {
                        Supa.list(
                            "profiles",
                            "select=id" +
                                "&id=eq.${s.userId}" +
                                "&avatar=eq.$path",
                            s
                        )
                    }
                    if (used.length() == 0) {
                        PrivateMedia.delete(
                            bucket,
                            path,
                            s
                        )
                    }
                }
            }.start()
        }
        cancel.setOnClickListener {
            // While a send is in flight, cleanup is left to the send thread's failure path, which
            // sees cancelled.
            cancelled = true
            dialog.dismiss()
            if (!sending) {
                cleanupUnused()
            }
        }
        // Runs for back-press or outside-tap cancels; dismiss calls elsewhere do not trigger it,
        // so success does not start a cleanup.
        dialog.setOnCancelListener {
            cancelled = true
            if (!sending) {
                cleanupUnused()
            }
        }
        dialog.setContentView(view)
        dialog.show()
        // Set after show so the size applies to the created window; for example, a 1080 px wide
        // screen gives 1080 × 0.94 = 1015 px.
        dialog.window?.setLayout(
            (
                activity.resources.displayMetrics
                    .widthPixels * 0.94
                ).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        Thread {
            try {
                // Reads the whole stream into memory in 8 KiB chunks.
                val original = activity.contentResolver
                    .openInputStream(uri)
                    ?.use { input ->
                        val output =
                            ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        var read: Int
                        while (true) {
                            read = input.read(buffer)
                            if (read < 0) break
                            output.write(
                                buffer,
                                0,
                                read
                            )
                            // The limit is 15 × 1024 × 1024 = 15,728,640 bytes, checked after each
                            // chunk, so at most one extra buffer is read before aborting.
                            if (
                                output.size() > 15 * 1024 * 1024
                            ) {
                                throw Exception(
                                    "اختار صورة أقل من ١٥ ميجابايت"
                                )
                            }
                        }
                        output.toByteArray()
                    }
                    ?: throw Exception("تعذر فتح الصورة")
                // Re-encoding at JPEG quality 85 makes the uploaded bytes match the .jpg path and
                // the image/jpeg media_type, whatever the source format.
                val bitmap = PrivateMedia.bitmap(original)
                val output = ByteArrayOutputStream()
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    85,
                    output
                )
                encoded = output.toByteArray()
                activity.runOnUiThread {
                    // After a cancel the dialog is gone, so the preview is not filled in; a decode
                    // error message is still written.
                    if (!cancelled) {
                        photo.setImageBitmap(bitmap)
                        send.isEnabled = true
                        status.text =
                            "راجع الصورة وغطّي أي معلومات خاصة قبل إرسالها. اختيارك صورة واحدة فقط، ومفيش قراءة لباقي المعرض."
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    status.text =
                        e.message
                            ?: "تعذر قراءة الصورة، اختار صورة تانية"
                }
            }
        }.start()
        send.setOnClickListener {
            // Ignores taps until encoding is done and while a send is running, which prevents
            // duplicate uploads or inserts.
            val bytes = encoded ?: return@setOnClickListener
            if (sending) return@setOnClickListener
            sending = true
            send.isEnabled = false
            caption.isEnabled = false
            status.text = "جاري رفع الصورة…"
            // The caption is read on the UI thread before the worker starts.
            val messageBody = photoBody(
                caption
                    .text
                    .toString()
            )
            Thread {
                try {
                    // A retry may find the message already stored from an earlier attempt.
                    val existing = if (recipient != null) {
                        // A match means an earlier attempt stored the row on the server, so it is
                        // returned without a second insert; avatar mode uses an empty array and
                        // always repeats the update.
                        Supa.list(
                            "messages",
                            "select=*" +
                                "&sender=eq.${s.userId}" +
                                "&recipient=eq.$recipient" +
                                "&media_path=eq.$path",
                            s
                        )
                    } else {
                        JSONArray()
                    }
                    if (existing.length() == 0) {
                        // After a successful upload whose insert failed, a retry skips uploading
                        // the same bytes again.
                        if (!uploaded) {
                            PrivateMedia.upload(
                                bucket,
                                path,
                                bytes,
                                s
                            )
                            uploaded = true
                        }
                        // A cancel during the upload routes into the catch block, which removes
                        // the unused file.
                        if (cancelled) {
                            throw Exception("تم الإلغاء")
                        }
                        var inserted: JSONObject? = null
                        if (recipient != null) {
                            // The first row returned by the insert is handed to onSuccess.
                            inserted = Supa.insert(
                                "messages",
                                JSONObject()
                                    .put(
                                        "sender",
                                        s.userId
                                    )
                                    .put(
                                        "recipient",
                                        recipient
                                    )
                                    .put("body", messageBody)
                                    .put("media_path", path)
                                    .put(
                                        "media_type",
                                        "image/jpeg"
                                    ),
                                s
                            ).getJSONObject(0)
                        } else {
                            val rows = Supa.update(
                                "profiles",
                                "id=eq.${s.userId}",
                                JSONObject().put(
                                    "avatar",
                                    path
                                ),
                                s
                            )
                            // Exactly one profile row must change; zero rows means the avatar was
                            // not saved, and the error goes through the retry path.
                            if (rows.length() != 1) {
                                throw Exception(
                                    "تعذر حفظ صورة البروفايل"
                                )
                            }
                        }
                        activity.runOnUiThread {
                            if (!cancelled) {
                                dialog.dismiss()
                                onSuccess(inserted)
                            }
                        }
                    } else {
                        activity.runOnUiThread {
                            if (!cancelled) {
                                dialog.dismiss()
                                onSuccess(
                                    existing.getJSONObject(0)
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (
                        cancelled &&
                        uploaded
                    ) {
                        // Runs on the worker thread; in avatar mode the empty array makes the file
                        // be deleted without a query.
                        runCatching {
                            val still = if (
                                recipient != null
                            ) {
                                Supa.list(
                                    "messages",
                                    "select=id" +
                                        "&media_path=eq.$path",
                                    s
                                )
                            } else {
                                JSONArray()
                            }
                            if (still.length() == 0) {
                                PrivateMedia.delete(
                                    bucket,
                                    path,
                                    s
                                )
                                // Clearing the flag makes the later cleanupUnused return without
                                // querying again.
                                uploaded = false
                            }
                        }
                    }
                    activity.runOnUiThread {
                        // Once cancelled, the dialog is gone, so its views are not reset; a cancel
                        // that came after the check above left the upload to this cleanup.
                        if (cancelled) cleanupUnused() else {
                            // Re-enables sending while keeping encoded and path, so a retry reuses
                            // the same bytes and object name.
                            sending = false
                            send.isEnabled = true
                            caption.isEnabled = true
                            send.text = "إعادة المحاولة"
                            status.text =
                                "تعذر الإرسال. الصورة والوصف محفوظين هنا، جرّب تاني أو الغِ."
                        }
                    }
                }
            }.start()
        }
    }
}
