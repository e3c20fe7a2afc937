/*
 * Copies the installed APK into a cache subfolder and offers it through the system share sheet.
 * open runs prepare on a background thread, turns the copy into a content URI through the
 * FileProvider authority, and builds an ACTION_SEND intent that grants read access. The chooser
 * and any error toast are posted back to the UI thread. A failed copy and a missing receiving app
 * are reported by different toasts.
 */
package app.ping

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object ApkShare {
    /** Copies the installed APK into the app cache so it can be shared. */
    fun prepare(a: Context, source: File = File(a.applicationInfo.sourceDir)): File {
        require(source.isFile) { "ملف التطبيق غير متاح" }
        val dir = File(a.cacheDir, "app-share").apply { mkdirs() }
        val out = File(dir, "Ping-1.5.18-trial.apk")
        FileInputStream(source).use { input -> FileOutputStream(out).use { output -> input.copyTo(output) } }
        // The length comparison catches a truncated copy; require throws IllegalArgumentException,
        // which the catch in open turns into a toast.
        require(out.length() == source.length()) { "تعذر تجهيز ملف التطبيق" }
        return out
    }

    fun open(a: Activity) {
        Thread {
            try {
                val apk = prepare(a)
                // getUriForFile throws if the cache file is not under a path configured for this
                // authority, and the outer catch handles that.
                val uri = FileProvider.getUriForFile(a, "app.ping.fileprovider", apk)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/vnd.android.package-archive"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The grant flag covers URIs carried in ClipData, so the chosen receiver can
                    // read the stream.
                    clipData = ClipData.newRawUri("Ping APK", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Toasts need a Looper thread, so both the chooser and its fallback toast run on
                // the UI thread.
                a.runOnUiThread {
                    try { a.startActivity(Intent.createChooser(intent, "مشاركة ملف Ping فقط، بدون المحادثات أو الحسابات")) }
                    catch (_: Exception) { Toast.makeText(a, "مفيش تطبيق متاح لاستقبال الملف", Toast.LENGTH_LONG).show() }
                }
            } catch (_: Exception) {
                a.runOnUiThread { Toast.makeText(a, "تعذر تجهيز ملف التطبيق للمشاركة", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }
}
