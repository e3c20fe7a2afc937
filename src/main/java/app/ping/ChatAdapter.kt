/*
 * Builds each chat row for a list view from the rows list, creating a new view tree on every
 * getView call instead of reusing the passed view. Callers change messages through upsert and
 * remove, and reactions through setReactions and updateReactions; each real change calls
 * notifyDataSetChanged, which rebinds the rows. A photo is fetched on its own background thread
 * per media path, guarded by the loading and failedImages sets and stored in imageCache, and a
 * main-thread notify then redraws the row with the bitmap. Taps on quotes, voice buttons and
 * reaction summaries go to the three nullable callbacks, which do nothing until a caller sets
 * them.
 */
package app.ping

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.DecelerateInterpolator
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Collections

/** Messages: my bubbles on the end side, theirs on the start side; emoji-only
 *  messages render big with no bubble. Images load through PrivateMedia and are
 *  kept in an in-memory cache. */
class ChatAdapter(
    private val ctx: Context,
    val rows: MutableList<Msg>,
    private val session: Supa.Session? = null,
    private val peerLabel: String = "الطرف الآخر",
) : BaseAdapter() {
    /** Tap on a message's reactions summary. */
    var onReactionTap: ((Msg) -> Unit)? = null
    /** Tap on a quoted block, with the id of the quoted message. */
    var onQuoteTap: ((Long) -> Unit)? = null
    /** Tap the inline play button inside a voice bubble. */
    var onVoiceTap: ((Msg, TextView) -> Unit)? = null
    /** messageId -> reactions. */
    private val reactions = mutableMapOf<Long, List<ReactionsRepository.Reaction>>()
    /** Cached EmojiArt.onlyEmojiCount results per text, so getView() doesn't
     *  recompute them on every bind. */
    private val emojiCounts = object : LruCache<String, Int>(128) {}
    /** Messages whose "pop" entrance animation has already run. */
    private val entryAnimated = mutableSetOf<Long>()
    /**
     * Bitmaps keyed by media path, written by the download threads and read both when a row is
     * bound and when a photo is tapped.
     */
    private val imageCache = ImageCache()
    /**
     * Paths whose download threw; getView starts no new download for them until a tap on the photo
     * removes the path. Synchronized because the download thread writes while the main thread
     * reads.
     */
    private val failedImages = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Paths with a download in flight; add returns false for a path already here, so a rebind
     * before the first thread finishes does not start a second one.
     */
    private val loading = Collections.synchronizedSet(mutableSetOf<String>())
    /** Full reaction list, grouped by messageId. */
    fun setReactions(all: List<ReactionsRepository.Reaction>) {
        // Comparing the whole grouped map first lets an identical reaction list skip
        // notifyDataSetChanged; messages without reactions simply have no key.
        val byId = all.groupBy { it.messageId }.mapValues { it.value }
        if (reactions == byId) return
        reactions.clear(); reactions.putAll(byId); notifyDataSetChanged()
    }
    /** One message's reactions changed: only that message's entry is replaced. */
    fun updateReactions(id: Long, all: List<ReactionsRepository.Reaction>) {
        val mine = all.filter { it.messageId == id }
        // A missing entry counts as an empty list, so an empty result for an id with nothing
        // stored returns early; otherwise an empty result removes the key instead of storing an
        // empty list.
        if ((reactions[id] ?: emptyList()) == mine) return
        if (mine.isEmpty()) reactions.remove(id) else reactions[id] = mine
        notifyDataSetChanged()
    }
    /**
     * LruCache keeps at most 128 texts; a miss computes the count and stores it, and a count of 0
     * is cached too.
     */
    private fun emojiCount(s: String) = emojiCounts.get(s)
        ?: EmojiArt.onlyEmojiCount(ctx, s).also { emojiCounts.put(s, it) }
    override fun getCount() = rows.size
    override fun getItem(i: Int) = rows[i]
    override fun getItemId(i: Int) = rows[i].id
    /**
     * Stable ids come from Msg.id, so rows must hold each id only once for the list to track rows
     * across rebinds.
     */
    override fun hasStableIds() = true
    /**
     * Replaces the message with the same id in place, or appends it at the end; an equal message
     * returns without notifying.
     */
    fun upsert(m: Msg) {
        val i = rows.indexOfFirst { it.id == m.id }
        if (i >= 0) { if (rows[i] == m) return; rows[i] = m } else rows.add(m)
        notifyDataSetChanged()
    }
    /**
     * Removes every row with this id and notifies even when nothing matched.
     */
    fun remove(id: Long) { rows.removeAll { it.id == id }; notifyDataSetChanged() }
    override fun getView(i: Int, cv: View?, parent: ViewGroup): View {
        val m = rows[i]
        val isPhoto = m.kind == "media" && m.mediaPath != null
        // Only text messages are counted; any positive count switches to the large style with no
        // bubble background or padding.
        val emojiN = if (m.kind == "text") emojiCount(m.body) else 0
        val bigEmoji = emojiN > 0

        val bubble = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(13, ctx), dp(9, ctx), dp(13, ctx), dp(7, ctx))
            background = ctx.getDrawable(if (m.mine) R.drawable.bg_bubble_me else R.drawable.bg_bubble_them)
            if (isPhoto || bigEmoji) { background = null; setPadding(0, 0, 0, 0) }   // a photo or big emoji IS the bubble
        }
        val row = FrameLayout(ctx).apply {
            addView(bubble, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = if (m.mine) Gravity.END else Gravity.START })
        }

        // The quoted message is looked up only in the loaded rows. If it is absent, the fallback
        // text is shown, but a tap still passes rid to onQuoteTap.
        m.replyTo?.let { rid ->
            val original = rows.firstOrNull { it.id == rid }
            val quote = TextView(ctx).apply {
                // The quoted body is cut to its first 100 characters, and the label shows whose
                // message it was.
                text = original?.let { "↩ ${if (it.mine) "أنت" else peerLabel}\n${it.body.take(100)}" }
                    ?: "↩ الرسالة الأصلية غير متاحة أو اتحذفت"
                textSize = 13f
                maxWidth = dp(260, ctx)
                maxLines = 4
                // White text is used only on an own message that keeps its bubble. Photo and
                // big-emoji rows have no background, so they take a color that depends on the
                // theme.
                setTextColor(if (m.mine && !isPhoto && !bigEmoji) 0xFFFFFFFF.toInt() else
                    if (ThemeStore.current(ctx) == ThemeStore.LIGHT) 0xFF0F766E.toInt() else 0xFF5EEAD4.toInt())
                setPadding(dp(8, ctx), dp(6, ctx), dp(8, ctx), dp(8, ctx))
                setBackgroundColor(0x18101010)
                contentDescription = "اقتباس، اضغط لفتح الرسالة الأصلية"
                setOnClickListener { onQuoteTap?.invoke(rid) }
            }
            EmojiArt.render(quote, quote.text)
            bubble.addView(quote)
        }

        // The kind is not checked here, so any non-audio message with a media path gets a photo
        // view; only "media" rows also drop the bubble background.
        if (m.mediaPath != null && m.kind != "audio") {
            val path = m.mediaPath
            val photo = ConversationPhoto(ctx).apply { contentDescription = "صورة مرفقة كاملة بدون قص، اضغط للعرض الكامل" }
            bubble.addView(photo, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val remote = imageCache.get(path)
            if (remote != null) photo.bind(remote)
            else if (session != null && path !in failedImages && loading.add(path)) Thread {
                runCatching { PrivateMedia.bitmap(PrivateMedia.download("media", path, session)) }
                    .onSuccess { b -> imageCache.put(path, b); Handler(Looper.getMainLooper()).post { notifyDataSetChanged() } }
                    .onFailure { failedImages += path; Handler(Looper.getMainLooper()).post { notifyDataSetChanged() } }
                // runCatching catches the download's exceptions, so this line runs after either
                // outcome and frees the path for later attempts.
                loading.remove(path)
            }.start()
            // The status line under the photo appears only while no bitmap is cached: the retry
            // text after a failure, the loading text otherwise.
            if (remote == null) bubble.addView(TextView(ctx).apply {
                text = if (path in failedImages) "تعذر تحميل الصورة، اضغط لإعادة المحاولة" else "جاري تحميل الصورة…"
                textSize = 12f; maxWidth = dp(230, ctx); setTextColor(ctx.getColor(R.color.text_dim))
            })
            photo.setOnClickListener {
                val b = imageCache.get(path)
                // With no bitmap yet, the tap clears both the failed and loading state and
                // rebinds, so the next getView can start a fresh download.
                if (b == null) {
                    failedImages.remove(path); loading.remove(path); notifyDataSetChanged()
                    Toast.makeText(ctx, "جاري تحميل الصورة، اضغط تاني", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The fullscreen dialog shows the cached bitmap with a close label above it;
                // dismissing the dialog is the only exit wired here.
                val d = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                val fullscreen = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                val close = TextView(ctx).apply {
                    text = "إغلاق ×"
                    textSize = 18f
                    setTextColor(0xFFFFFFFF.toInt())
                    setPadding(24, 24, 24, 24)
                    setOnClickListener { d.dismiss() }
                }
                val full = ImageView(ctx).apply { setImageBitmap(b); scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "الصورة المرفقة كاملة" }
                // Height 0 with weight 1 makes the image fill the space below the close label.
                fullscreen.addView(close); fullscreen.addView(full, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                d.setContentView(fullscreen); d.show()
            }
        }
        // The voice button is disabled when audioPath is null, and onVoiceTap receives this
        // TextView together with the message.
        if (m.kind == "audio") bubble.addView(TextView(ctx).apply {
            tag = "voice_message_button"
            text = "▶ رسالة صوتية" + if (m.audioSeconds > 0) " ${VoicePlayer.format(m.audioSeconds)}" else ""
            textSize = 16f; minHeight = dp(44, ctx); gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6, ctx), dp(6, ctx), dp(6, ctx), dp(6, ctx))
            setTextColor(if (m.mine) 0xFFFFFFFF.toInt() else ctx.getColor(R.color.text))
            contentDescription = "تشغيل أو إيقاف الرسالة الصوتية"
            isEnabled = m.audioPath != null
            setOnClickListener { onVoiceTap?.invoke(m, this) }
        })

        // text (hidden for the auto labels on pure media rows)
        if (m.body.isNotBlank() && m.kind != "audio" && !(m.kind == "media" && m.body == PhotoFlow.PHOTO_BODY)) {
            bubble.addView(TextView(ctx).apply {
                // Text size follows the emoji count: ordinary text is 15.5sp, one emoji 56sp, two
                // or three 44sp, four or more 32sp.
                val big = when {
                    !bigEmoji -> 15.5f
                    emojiN == 1 -> 56f
                    emojiN <= 3 -> 44f
                    else -> 32f
                }
                textSize = big
                EmojiArt.render(this, m.body)
                maxWidth = dp(280, ctx); setLineSpacing(0f, 1.22f)
                setTextColor(if (m.mine && !isPhoto && !bigEmoji) 0xFFFFFFFF.toInt() else ctx.getColor(R.color.text))
            })
        }

        // time + delivery
        bubble.addView(TextView(ctx).apply {
            // Own messages add a double tick once readAt is set and a single tick before that; the
            // peer's messages show only the time.
            text = m.time + if (m.mine) (if (m.readAt != null) " ✓✓" else " ✓") else ""
            textSize = 11f; gravity = Gravity.END; setPadding(0, dp(5, ctx), 0, 0)
            setTextColor(
                if (m.mine && m.readAt != null) ctx.getColor(R.color.ok)
                else if (m.mine && !isPhoto && !bigEmoji) 0xCCFFFFFF.toInt() else ctx.getColor(R.color.text_dim)
            )
        })

        // reaction summary (e.g. "❤️ 2  👍 1"); tapping it calls onReactionTap
        reactions[m.id]?.takeIf { it.isNotEmpty() }?.let { rs ->
            bubble.addView(TextView(ctx).apply {
                tag = "message_reactions"
                textSize = 14f; setPadding(dp(7, ctx), dp(4, ctx), dp(7, ctx), dp(4, ctx))
                // Each reaction becomes its emoji and total, plus a dot when mine is set, joined
                // by two spaces; for example "❤️ 2 •  👍 1".
                EmojiArt.render(this, rs.joinToString("  ") { "${it.emoji} ${it.total}${if (it.mine) " •" else ""}" })
                setTextColor(if (m.mine && !isPhoto && !bigEmoji) 0xFFFFFFFF.toInt() else ctx.getColor(R.color.text))
                contentDescription = "تفاعلات الرسالة، اضغط للتغيير"
                setOnClickListener { onReactionTap?.invoke(m) }
            })
        }
        // The theme is applied to the finished row, after every child has been added.
        ThemeStore.apply(row, ThemeStore.current(ctx))

        // Emoji-only messages "pop" in once.
        if (bigEmoji && entryAnimated.add(m.id) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())) {
            // The pop starts at 88% scale and 55% alpha and grows to full size and opacity over
            // 170 ms, slowing as it ends.
            bubble.scaleX = 0.88f; bubble.scaleY = 0.88f; bubble.alpha = 0.55f
            bubble.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(170)
                .setInterpolator(DecelerateInterpolator()).start()
        }
        return row
    }
}
