/*
 * Runs the manual update check: fetches the release description, compares its versionCode with the
 * installed one and offers the update through UpdateGlass. When accepted, download runs on a
 * worker thread and either fetches the patch that starts from the installed version and rebuilds
 * the package with DeltaPatch, or fetches the full package. Both paths end in the same size and
 * SHA-256 check before the system installer opens. A shared AtomicBoolean carries the user's
 * cancel from the progress dialog into fetch, DeltaPatch and the final check, and all UI changes
 * are posted back with runOnUiThread.
 */
package app.ping

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * الفحص اليدوي للتحديث: يقرأ latest.json ويعرض الإصدار الأحدث، ثم ينزّل الإضافات (patch) المطابقة للنسخة
 * المثبتة أو الملف الكامل، ويتحقق من الحجم و SHA-256 قبل فتح شاشة التثبيت.
 *
 * latest.json: {"versionCode":25,"versionName":"1.5.19","notes":"…","url":"ping-25.apk","size":N,"sha256":"hex",
 * "patches":[{"from":24,"url":"24-25.patch","size":M}]}; الروابط قد تكون نسبية إلى رابط الملف نفسه.
 */
object UpdateChecker {
    /**
     * url is already absolute here, because parse resolves it against the release file's address.
     */
    data class Patch(val url: String, val size: Long)
    /**
     * selected is the one patch that applies to the installed version, or null when the full
     * package must be downloaded.
     */
    data class Latest(val code: Int, val name: String, val size: Long, val notes: String, val url: String, val sha256: String, val selected: Patch?)

    /** 850 كيلوبايت، 1.2 ميجابايت. */
    fun formatSize(bytes: Long): String =
        if (bytes >= 1024 * 1024) String.format(Locale.US, "%.1f ميجابايت", bytes / 1048576.0)
        else "${maxOf(1L, (bytes + 1023) / 1024)} كيلوبايت"

    private fun parse(j: JSONObject): Latest {
        // Relative links resolve against this address, so "ping-25.apk" names a file in the same
        // directory as the release file.
        val base = URL(UpdateNotifier.latestUrl())
        val patches = j.optJSONArray("patches")
        // A missing patches array gives an empty range, so selected is null; only a patch whose
        // from equals the installed versionCode is picked.
        val selected = (0 until (patches?.length() ?: 0)).map { patches!!.getJSONObject(it) }
            .firstOrNull { it.optInt("from") == BuildConfig.VERSION_CODE }
            ?.let { Patch(URL(base, it.getString("url")).toString(), it.getLong("size")) }
        return Latest(j.getInt("versionCode"), j.optString("versionName"), j.getLong("size"), j.optString("notes"),
            URL(base, j.getString("url")).toString(), j.getString("sha256").lowercase(), selected)
    }

    /** من زر الإعدادات أو من إشعار التحديث. */
    fun check(a: Activity) {
        // The network read runs off the UI thread, and the result is posted back.
        Thread {
            val latest = try { parse(UpdateNotifier.fetchLatest()) } catch (_: Exception) { null }
            a.runOnUiThread {
                // The activity may have closed while the request was running, and its window can
                // no longer show anything.
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                when {
                    latest == null -> toast(a, "تعذر التحقق من التحديثات، حاول لاحقاً")
                    // An equal or older versionCode means there is nothing to install.
                    latest.code <= BuildConfig.VERSION_CODE -> toast(a, "عندك آخر إصدار")
                    else -> UpdateGlass.offer(a, latest) { download(a, latest) }
                }
            }
        }.start()
    }

    private fun toast(a: Activity, text: String) = Toast.makeText(a, text, Toast.LENGTH_SHORT).show()

    private fun download(a: Activity, latest: Latest) {
        // The flag is set by the dialog's cancel action and polled by the worker thread.
        val cancelled = AtomicBoolean()
        val progress = UpdateGlass.progress(a, latest) { cancelled.set(true) }
        val dir = File(a.cacheDir, "updates")
        val apk = File(dir, "ping-${latest.code}.apk")
        val patch = File(dir, "ping-${latest.code}.patch")
        // shown is touched only from the download thread, inside fetch's read loop.
        var shown = -1L
        val show = { done: Long, total: Long ->
            // Only a new percentage (or, with an unknown length, each new 64 KiB) reaches the UI thread.
            val step = if (total > 0) done * 100 / total else done shr 16
            if (step != shown) {
                // With a total of 5,000,000 bytes and 2,500,000 done, step is 50; with an unknown
                // length, 200,000 bytes gives 3.
                shown = step
                a.runOnUiThread {
                    // fetch passes -1 as the total when the server sends no length, which turns
                    // the bar indeterminate.
                    progress.bar.isIndeterminate = total <= 0
                    if (total > 0) { progress.bar.max = 100; progress.bar.progress = step.toInt() }
                    progress.label.text = if (total > 0) "${formatSize(done)} من ${formatSize(total)} ($step%)" else formatSize(done)
                }
            }
        }
        Thread {
            try {
                // Starting from an empty directory removes leftovers from an earlier, interrupted
                // attempt.
                dir.deleteRecursively(); dir.mkdirs()
                val selected = latest.selected
                if (selected != null) {
                    fetch(selected.url, patch, cancelled, show)
                    a.runOnUiThread { progress.bar.isIndeterminate = true; progress.label.text = "جاري تجهيز التحديث…" }
                    // DeltaPatch receives the installed package from sourceDir, the patch, the
                    // output file, the expected size and a cancel check.
                    DeltaPatch.apply(File(a.applicationInfo.sourceDir), patch, apk, latest.size) { cancelled.get() }
                    patch.delete()
                } else fetch(latest.url, apk, cancelled, show)
                // The same size and hash check covers both paths, so a wrongly rebuilt package is
                // rejected as well as a bad download.
                if (apk.length() != latest.size || sha256(apk) != latest.sha256) throw IOException("checksum")
                // A cancel that arrives during patching or hashing is caught here, before the
                // installer would open.
                if (cancelled.get()) throw InterruptedIOException()
                a.runOnUiThread { progress.dialog.dismiss(); install(a, apk) }
            } catch (_: Exception) {
                // Partial or rejected files are removed so they are not mistaken for a finished
                // package.
                patch.delete(); apk.delete()
                a.runOnUiThread {
                    progress.dialog.dismiss()
                    // After a cancel the dialog just closes, without an error toast.
                    if (!cancelled.get()) toast(a, "تعذر تحميل التحديث أو الملف غير سليم")
                }
            }
        }.start()
    }

    private fun fetch(url: String, to: File, cancelled: AtomicBoolean, show: (Long, Long) -> Unit) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 15_000
        try {
            // Any status other than 200, including a redirect that was not followed, counts as
            // failure.
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            // contentLengthLong is -1 when the length is unknown, and show handles that.
            val total = c.contentLengthLong
            c.inputStream.use { input ->
                to.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        // Cancel is checked before each read; a stalled read still waits up to the
                        // 15-second timeout.
                        if (cancelled.get()) throw InterruptedIOException()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        show(done, total)
                    }
                }
            }
        } finally {
            // The connection is released even when cancel or an error ends the copy.
            c.disconnect()
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Each byte becomes two lowercase hex digits, matching the lowercased value from parse.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** يفتح مثبّت النظام؛ الملف يُمرَّر عبر FileProvider مع صلاحية قراءة مؤقتة. */
    private fun install(a: Activity, apk: File) = try {
        // getUriForFile throws when the file lies outside the provider's configured paths; the
        // catch below turns that into a toast.
        val uri = FileProvider.getUriForFile(a, "app.ping.fileprovider", apk)
        a.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (_: Exception) {
        toast(a, "تعذر فتح شاشة التثبيت")
    }
}
