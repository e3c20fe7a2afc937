package app.ping

import android.app.Activity
import android.media.MediaPlayer
import android.widget.TextView
import android.widget.Toast
import java.io.File

/** Plays one voice note at a time; the label shows "⏸ m:ss" while playing. */
class VoicePlayer(private val activity: Activity) {
    private var player: MediaPlayer? = null
    private var playing: File? = null
    private var label: TextView? = null
    private var previous: CharSequence? = null
    /** Bumped by close(), so a download finishing after it does not start playback. */
    private var generation = 0
    private var disposed = false

    /** Toggle: the file already playing stops; anything else replaces the current playback. */
    fun local(file: File, label: TextView, seconds: Int) {
        val same = playing == file
        close()
        if (same || disposed) return
        try {
            val p = MediaPlayer()
            player = p; playing = file; this.label = label; previous = label.text
            p.setOnCompletionListener { if (player === p) close() }
            p.setOnErrorListener { _, _, _ -> if (player === p) { close(); fail() }; true }
            p.setDataSource(file.path); p.prepare(); p.start()
            label.text = "⏸ ${format(seconds)}"
        } catch (_: Exception) { close(); fail() }
    }

    /** A note in bucket "voice": downloaded once into cacheDir/voice, then played locally. */
    fun remote(path: String, label: TextView, seconds: Int, s: Supa.Session) {
        val file = File(File(activity.cacheDir, "voice"), path.replace('/', '_'))
        if (file == playing || file.length() > 0) return local(file, label, seconds)
        close()
        val ticket = generation
        Thread {
            val ok = runCatching {
                val bytes = PrivateMedia.download("voice", path, s)
                val dir = checkNotNull(file.parentFile).apply { mkdirs() }
                // Written to a temp file first so a half-written download is never played.
                val tmp = File.createTempFile("voice", ".part", dir)
                tmp.writeBytes(bytes)
                if (!tmp.renameTo(file)) { tmp.delete(); check(file.length() > 0) }
            }.isSuccess
            activity.runOnUiThread {
                if (ticket != generation || disposed) return@runOnUiThread
                if (ok) local(file, label, seconds) else fail()
            }
        }.start()
    }

    fun close() {
        generation++
        player?.let { p -> runCatching { p.stop() }; p.release() }
        player = null; playing = null
        label?.text = previous
        label = null; previous = null
    }

    fun dispose() { disposed = true; close() }

    private fun fail() = Toast.makeText(activity, "تعذر تشغيل الرسالة الصوتية", Toast.LENGTH_SHORT).show()

    companion object {
        /** 65 -> "1:05"; ASCII digits whatever the locale. */
        fun format(seconds: Int): String {
            val v = seconds.coerceAtLeast(0)
            return "${v / 60}:${(v % 60).toString().padStart(2, '0')}"
        }
    }
}
