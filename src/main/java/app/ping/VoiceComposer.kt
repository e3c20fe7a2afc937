/*
 * Records a voice note for one peer in a bottom-sheet dialog, keeps it as a local draft through
 * VoiceRepository, lets the user play it back with VoicePlayer, and then sends or discards it.
 * open() either resumes a saved draft or starts recording at once, and the primary button then
 * moves through start, stop and send based on the recording flag and whether a draft exists.
 * Sending and discarding run on a background thread and return to the UI thread through
 * runOnUiThread, while setBusy locks the controls. A draft marked uncertain may already have been
 * sent, so this dialog never discards it and shows its send as a check.
 */
package app.ping

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.json.JSONObject

class VoiceComposer(
    private val activity: Activity,
    private val session: Supa.Session,
    private val peer: String,
    private val peerName: String,
    private val replyTo: Long?,
    private val onSent: (JSONObject) -> Unit
) {
    private val dialog = Dialog(activity)
    private val player = VoicePlayer(activity)
    private val handler = Handler(Looper.getMainLooper())
    private val status = TextView(activity)
    private val preview = TextView(activity)
    private val primary = Button(activity)
    private val cancel = Button(activity)
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    /**
     * The saved recording waiting to be sent; while it is non-null and nothing is recording, the
     * primary button sends instead of starting a new recording.
     */
    private var draft: VoiceRepository.Draft? = null
    /**
     * Holds elapsedRealtime at recording start, so the elapsed time is not affected by wall-clock
     * changes.
     */
    private var since = 0L
    private var recording = false
    /**
     * True while a send or discard thread runs; it blocks start, send, preview playback and
     * cancel.
     */
    private var busy = false
    /**
     * Refreshes the status every 500 ms while recording and stops posting itself once recording is
     * false. For example, if since was 65,400 ms ago, integer division gives 65 seconds.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!recording) return
            val seconds = ((SystemClock.elapsedRealtime() - since) / 1_000).toInt()
            status.text = "● جاري التسجيل ${VoicePlayer.format(seconds)}\nالحد الأقصى دقيقتان. الإرسال بعد المراجعة فقط."
            handler.postDelayed(this, 500)
        }
    }

    init {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            setBackgroundResource(R.drawable.bg_update_glass)
        }
        root.addView(TextView(activity).apply {
            text = "رسالة صوتية إلى $peerName"
            textSize = 20f
            setTextColor(activity.getColor(R.color.text))
            setPadding(0, 0, 0, dp(14))
        })
        status.tag = "voice_status"
        status.textSize = 15f
        status.setTextColor(activity.getColor(R.color.text))
        status.setPadding(0, dp(8), 0, dp(8))
        root.addView(status)
        preview.tag = "voice_preview"
        preview.textSize = 18f
        preview.gravity = Gravity.CENTER
        preview.setTextColor(activity.getColor(R.color.primary))
        preview.setPadding(0, dp(14), 0, dp(14))
        root.addView(preview)
        // Plays only the local draft file, passing its stored length, and does nothing while busy.
        preview.setOnClickListener {
            val item = draft
            if (item != null && !busy) player.local(item.file, preview, item.seconds)
        }
        val actions = LinearLayout(activity)
        primary.tag = "voice_primary"
        primary.setTextColor(Color.WHITE)
        primary.setBackgroundResource(R.drawable.bg_button)
        cancel.text = "إلغاء"
        cancel.setTextColor(activity.getColor(R.color.text))
        cancel.setBackgroundResource(R.drawable.bg_card)
        actions.addView(primary, LinearLayout.LayoutParams(0, dp(50), 1f))
        actions.addView(cancel, LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(10) })
        root.addView(actions)
        // Recording is checked first, so a tap during recording always stops it rather than
        // sending an older draft.
        primary.setOnClickListener {
            when {
                recording -> stop()
                draft != null -> send()
                else -> start()
            }
        }
        // While recording, this drops the partial file. With no draft or an uncertain draft, it
        // only closes the dialog. Otherwise it discards the draft off the main thread and closes
        // the dialog only if that succeeds.
        cancel.setOnClickListener {
            if (busy) return@setOnClickListener
            val item = draft
            when {
                recording -> { release(); file?.delete() }
                // An uncertain draft may already be sent, so it is kept on close.
                item == null || item.uncertain -> Unit
                else -> {
                    setBusy(true)
                    Thread {
                        try {
                            VoiceRepository.discard(activity, item, session)
                            activity.runOnUiThread { dialog.dismiss() }
                        } catch (_: Exception) {
                            activity.runOnUiThread {
                                setBusy(false)
                                status.text = "تعذر حذف المسودة. احتفظنا بها للمراجعة والمحاولة لاحقًا."
                            }
                        }
                    }.start()
                    // Returns early so the dismiss below does not run before the discard finishes.
                    return@setOnClickListener
                }
            }
            dialog.dismiss()
        }
        ButtonFeedback.apply(root)
        dialog.setContentView(root)
        // Every dismissal, including back press or a touch outside, turns an active recording into
        // a draft through stop() and closes the player.
        dialog.setOnDismissListener {
            if (recording) stop()
            player.close()
        }
    }

    /**
     * Converts dp to pixels and truncates; for example, 18 at density 2.75 gives 49.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    fun open() {
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.25f)
        }
        // Looks up a stored draft for this user and peer; if there is none, recording starts right
        // away.
        draft = VoiceRepository.resume(activity, session.userId, peer)
        if (draft == null) start() else renderDraft()
    }

    /**
     * Also makes the dialog non-cancelable, so back or an outside touch cannot close it during an
     * operation.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        primary.isEnabled = !value
        cancel.isEnabled = !value
        preview.isEnabled = !value
        dialog.setCancelable(!value)
        dialog.setCanceledOnTouchOutside(!value)
    }

    private fun start() {
        if (recording || busy) return
        // Closes playback before recording, and each attempt writes to a new file.
        player.close()
        file = VoiceRepository.newFile(activity, session.userId)
        try {
            // The MediaRecorder(Context) constructor exists only from API 31 (S); older devices
            // use the deprecated no-argument form.
            val rec =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(activity)
                else @Suppress("DEPRECATION") MediaRecorder()
            recorder = rec
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(48_000)
            rec.setAudioSamplingRate(44_100)
            // Caps recording at 120,000 ms and 2,097,152 bytes. The info listener turns either cap
            // into a normal stop, so the recording becomes a draft.
            rec.setMaxDuration(120_000)
            rec.setMaxFileSize(2_097_152L)
            rec.setOutputFile(requireNotNull(file).path)
            rec.setOnInfoListener { _, what, _ ->
                if (
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                ) stop()
            }
            // A recorder error discards the recording completely, so no draft is left.
            rec.setOnErrorListener { _, _, _ ->
                release(); file?.delete()
                status.text = "تعذر إكمال التسجيل. لم يتم إرسال أي رسالة."
                primary.text = "تسجيل مرة تانية"
            }
            rec.prepare(); rec.start()
            // The flag and start time are set only after start() returns, so an exception leaves
            // the state not recording.
            recording = true
            since = SystemClock.elapsedRealtime()
            preview.visibility = View.GONE
            primary.text = "إيقاف ومراجعة"
            cancel.text = "إلغاء التسجيل"
            handler.post(ticker)
        } catch (_: Exception) {
            release(); file?.delete()
            status.text = "تعذر تشغيل التسجيل. راجع إذن الميكروفون ثم حاول تاني."
            primary.text = "إعادة المحاولة"
            preview.visibility = View.GONE
        }
    }

    /**
     * Clears the flag and removes the ticker before releasing. Any exception from release() is
     * swallowed, so calling this again is harmless.
     */
    private fun release() {
        recording = false
        handler.removeCallbacks(ticker)
        runCatching { recorder?.release() }
        recorder = null
    }

    private fun stop() {
        if (!recording) return
        try {
            // MediaRecorder.stop() throws when no valid data was captured, so a very short
            // recording goes to the catch, which deletes the file.
            recorder?.stop(); release()
            val record = checkNotNull(file) { "missing recording" }
            val seconds = VoiceRepository.duration(record)
            draft = VoiceRepository.Draft(session.userId, peer, record, seconds, replyTo = replyTo)
            // The draft is saved before it is rendered, so it outlasts the dialog and open() can
            // resume it.
            VoiceRepository.save(activity, requireNotNull(draft))
            renderDraft()
        } catch (_: Exception) {
            release(); file?.delete(); draft = null
            status.text = "التسجيل قصير أو تعذر حفظه. سجل ثانية على الأقل وحاول تاني."
            primary.text = "تسجيل مرة تانية"
            preview.visibility = View.GONE
        }
    }

    private fun renderDraft() {
        val item = draft ?: return
        preview.visibility = View.VISIBLE
        preview.text = "▶ معاينة ${VoicePlayer.format(item.seconds)}"
        // Labels depend on the uncertain flag, which turns sending into a check and closing into
        // keeping the draft.
        primary.text = if (item.uncertain) "تحقق من الإرسال" else "إرسال الصوت"
        cancel.text = if (item.uncertain) "إغلاق والاحتفاظ" else "حذف المسودة"
        status.text =
            if (item.uncertain) "قد يكون التسجيل اتبعت. هنتحقق قبل أي محاولة جديدة، مش هنبعت نسخة مكررة."
            else "التسجيل محفوظ على جهازك، اسمعه قبل الإرسال. النص المكتوب في المحادثة كما هو."
    }

    private fun send() {
        val item = draft ?: return
        if (busy) return
        // Closes playback and locks the controls before the upload thread starts.
        player.close(); setBusy(true)
        status.text = if (item.uncertain) "جاري التحقق من الإرسال…" else "جاري رفع وإرسال الصوت…"
        Thread {
            try {
                val row = VoiceRepository.send(activity, item, session)
                activity.runOnUiThread {
                    setBusy(false); dialog.dismiss()
                    val current = SessionStore(activity).load()
                    // onSent runs only if the stored session still belongs to the same user, so a
                    // row finished after an account change is not handed on.
                    if (current?.userId == session.userId) onSent(row)
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    // On failure the draft stays saved and the draft view is shown again, with a
                    // message chosen by the uncertain flag.
                    setBusy(false); renderDraft()
                    status.text =
                        if (item.uncertain) "لم نتأكد من الإرسال. التسجيل محفوظ، اضغط تحقق لاحقًا بدل إرسال نسخة مكررة."
                        else "تعذر إرسال الصوت. المسودة محفوظة، تقدر تحاول تاني أو تلغيها."
                }
            }
        }.start()
    }

    /**
     * Going to the background keeps an active recording as a draft instead of losing it.
     */
    fun background() { if (recording) stop(); player.close() }
    /**
     * Stops first, so the dismiss listener finds no active recording.
     */
    fun dismiss() { if (recording) stop(); dialog.dismiss(); player.close() }
    /**
     * Does the background cleanup, then releases the player for good.
     */
    fun dispose() { background(); player.dispose() }
}
