/*
 * Exercises one open chat between ali, signed in on the device, and mona, whose actions go
 * straight through Supa with her own session. start() signs both in, makes them friends, inserts
 * mona's opening messages, launches MainActivity and opens the chat, returning the inserted ids in
 * order. Assertions read both the ChatAdapter rows and the rendered list children, while server
 * state is checked by listing messages as mona. Row actions go through a long-press popup found
 * among the window manager's root views. The media tests feed Robolectric shadows the file data
 * and metadata that the app reads.
 */
package app.ping

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** J8–J16: ali's open chat with mona, who acts through Supa. */
class ChatTest : AppKit() {
    lateinit var ali: Supa.Session
    lateinit var mona: Supa.Session
    lateinit var a: MainActivity
    /**
     * These getters re-read the current screen on each access, so they follow whatever chat view
     * is attached at that moment.
     */
    private val list get() = a.screen.find<ListView>(R.id.messages)
    private val chat get() = list.adapter as ChatAdapter
    private val composer get() = a.screen.find<EditText>(R.id.composer)

    /** Signs ali in on the device, lets mona say [said] first, then opens ali's chat with her. */
    private fun start(vararg said: String): List<Long> {
        ali = signIn("ali", store = true); mona = signIn("mona"); befriend(ali, mona)
        // Inserted before launch, so these messages arrive with the first load, not through
        // realtime.
        val ids = said.map { fromMona(it) }
        a = launch()
        a.openChat(mona.userId, "mona")
        // With no texts all() is true at once, so start() returns right after launch and openChat.
        waitFor("first load") { said.all { shown(it) } }
        return ids
    }

    private fun fromMona(body: String) = Supa.insert("messages", JSONObject().put("sender", mona.userId)
        .put("recipient", ali.userId).put("body", body), mona).getJSONObject(0).getLong("id")
    /**
     * optJSONObject(0) is null once the row is gone, which the delete assertion relies on.
     */
    private fun message(id: Long) = Supa.list("messages", "select=*&id=eq.$id", mona).optJSONObject(0)
    private fun send(text: String) { composer.setText(text); a.screen.find<Button>(R.id.send).performClick() }
    private fun shown(text: String) = list.texts().any { it.contains(text) }
    /**
     * Only attached list children are searched; first() throws when the text is not rendered on
     * screen.
     */
    private fun row(text: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { r -> r.texts().any { it.contains(text) } }
    private fun idOf(text: String) = chat.rows.first { it.body == text }.id

    private fun waitLive() = waitFor("realtime stream") { liveStreams().isNotEmpty() }

    /** The open actions popup (a PopupWindow: found among the window roots). */
    private fun popupRoot(): View? {
        // PopupWindow views are not in the activity's hierarchy, so the global window manager's
        // private list of root views is read by reflection.
        val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>
        // The last root holding act_copy is the newest popup; null means none is open.
        return roots.lastOrNull { it.findViewById<View>(R.id.act_copy) != null }
    }

    /** Long-presses the row of [text] and taps [action] in the popup. */
    private fun popup(text: String, action: Int): View {
        row(text).performLongClick()
        return popupRoot()!!.findViewById<View>(action)!!.also { it.performClick() }
    }

    @Test fun sentTextGetsOneTickThenTwoOnceReadAndIncomingIsMarkedRead() {
        // Destructuring takes the id of the single opening message.
        val (hello) = start("أهلاً")
        waitFor("header") { a.screen.find<TextView>(R.id.peer_name).text.toString() == "منى" }
        assertEquals("@mona", a.screen.find<TextView>(R.id.peer_status).text.toString())
        assertEquals("m", a.screen.find<TextView>(R.id.avatar).text.toString())
        // With receipts on, opening the chat marks mona's message read on the server.
        waitFor("incoming marked read") { !message(hello).isNull("read_at") }
        send("مساء الخير")
        waitFor("sent") { shown("مساء الخير") }
        assertEquals("", composer.text.toString())
        // One tick while the message is unread on the server.
        assertTrue(row("مساء الخير").texts().last().endsWith(" ✓"))
        Supa.update("messages", "id=eq.${idOf("مساء الخير")}", JSONObject().put("read_at", "2026-01-01T10:00:00.000Z"), mona)
        // ali turns read receipts off: the reopened chat shows mona read his message, and marks nothing of hers read.
        // (Reopened, as the live update can race the send's own late answer, which still says unread.)
        Supa.update("profiles", "id=eq.${ali.userId}", JSONObject().put("read_receipts", false), ali)
        // Sent after ali turned receipts off, so reopening the chat must leave it unread.
        val unread = fromMona("شفتها؟")
        a.openChat(mona.userId, "mona")
        waitFor("reopened") { shown("شفتها؟") }
        assertTrue(row("مساء الخير").texts().last().endsWith(" ✓✓"))
        // A read mark that never happens cannot be awaited, so the test gives it half a second and
        // then idles the looper before checking.
        Thread.sleep(500); ShadowLooper.idleMainLooper()
        assertTrue(message(unread).isNull("read_at"))
    }

    // The 5 s poll never runs here: the paused looper's clock does not move, so only realtime can deliver.
    @Test fun monasInsertEditAndDeleteArriveLive() {
        start()
        // An insert made before the stream connects could be missed, and nothing else would
        // deliver it.
        waitLive()
        val id = fromMona("وصلت؟")
        waitFor("live insert") { shown("وصلت؟") }
        // Messages arriving live are marked read just like loaded ones.
        waitFor("live message marked read") { !message(id).isNull("read_at") }
        Supa.update("messages", "id=eq.$id", JSONObject().put("body", "اتعدلت"), mona)
        waitFor("live update") { shown("اتعدلت") && !shown("وصلت؟") }
        Supa.delete("messages", "id=eq.$id", mona)
        waitFor("live delete") { !shown("اتعدلت") }
    }

    @Test fun swipeRepliesWithAQuoteAndTappingAnUnloadedQuoteFetchesTheOriginal() {
        val (question) = start("سؤال؟")
        val r = row("سؤال؟")
        // A drag from x 20 to 200 at the row's vertical middle, dispatched to the list, whose
        // touch handling turns it into a reply.
        val y = r.top + r.height / 2f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f))
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        assertTrue(a.screen.find<View>(R.id.reply_preview).isShown)
        assertTrue(a.screen.find<TextView>(R.id.reply_label).text.contains("سؤال؟"))
        // The swipe ended the list's touch: its long press never opens the actions popup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(popupRoot())
        send("جواب")
        waitFor("reply stored") { chat.rows.any { it.body == "جواب" } }
        // The stored reply_to must be the id of the swiped message.
        assertEquals(question, message(idOf("جواب")).getLong("reply_to"))
        assertFalse(a.screen.find<View>(R.id.reply_preview).isShown)
        waitFor("quote") { row("جواب").texts().any { it.contains("سؤال؟") } }
        // The original scrolled out of the loaded window: the quote falls back and a tap fetches it.
        chat.rows.removeAll { it.id == question }; chat.notifyDataSetChanged()
        waitFor("fallback quote") { shown("الرسالة الأصلية غير متاحة") }
        // The ↩ marker in the fallback quote is the tap target that fetches the original.
        row("الرسالة الأصلية غير متاحة").withText("↩").performClick()
        waitFor("original shown") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // The dialog's message is the original body fetched from the server.
        assertEquals("سؤال؟", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())
    }

    @Test fun popupCopiesReactsAndDeletesMyMessage() {
        start("رسالتها")
        // On mona's message the popup keeps delete hidden; its visibility is read from the popup
        // root after the copy tap.
        assertEquals(View.GONE, popup("رسالتها", R.id.act_copy).rootView.findViewById<View>(R.id.act_delete)!!.visibility)
        send("امسحها")
        waitFor("sent") { shown("امسحها") }
        val id = idOf("امسحها")
        popup("امسحها", R.id.act_copy)
        assertEquals("امسحها", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        fun react(pick: (View) -> View) { pick(dialog()).performClick() }
        // Reads the row's tagged reaction view; null when the row has none, which marks the
        // cleared state.
        fun summary() = row("امسحها").findViewWithTag<TextView>("message_reactions")?.text?.toString()
        popup("امسحها", R.id.act_react)
        react { d -> d.all().first { it.contentDescription == "تفاعل ❤️" } }
        waitFor("heart") { summary() == "❤️ 1 •" }
        // Checked through mona's session too, so the reaction is stored and not only drawn.
        assertEquals("❤️", ReactionsRepository.load(listOf(id), mona).single().emoji)
        // Tapping the summary reopens the picker; another emoji replaces ali's reaction, so the
        // count stays at 1.
        row("امسحها").findViewWithTag<View>("message_reactions").performClick()
        react { d -> d.all().first { it.contentDescription == "تفاعل 👍" } }
        waitFor("changed") { summary() == "👍 1 •" }
        row("امسحها").findViewWithTag<View>("message_reactions").performClick()
        react { d -> d.withText("إزالة تفاعلي") }
        waitFor("cleared") { summary() == null }
        assertTrue(ReactionsRepository.load(listOf(id), mona).isEmpty())

        popup("امسحها", R.id.act_delete)
        // Deletion waits for the confirm dialog's OK; the server row is then gone.
        dialog().find<View>(R.id.confirm_ok).performClick()
        waitFor("deleted") { !shown("امسحها") }
        assertNull(message(id))
    }

    @Test fun photoFromTheSystemPickerIsSentWithItsCaptionAndListedInSharedPhotos() {
        start()
        // Granted up front so the attach action goes on to the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val png = image(Bitmap.CompressFormat.PNG)
        fun pick(n: Int): View {
            a.screen.find<View>(R.id.attach_photo).performClick()
            return pickImage(a, png, n)
        }
        // The first pick is cancelled and the second sent with a caption; exactly one media
        // message on the server shows that cancel sent nothing.
        pick(1).find<View>(R.id.photo_cancel).performClick()
        pick(2).apply { find<EditText>(R.id.photo_caption).setText("غروب"); find<View>(R.id.photo_send).performClick() }
        // The photo counts as shown only once its drawable is decoded.
        waitFor("photo bubble") { shown("غروب") && row("غروب").all().any { it is ConversationPhoto && it.drawable != null } }
        val sent = Supa.list("messages", "select=*&media_path=not.is.null", mona)
        assertEquals(1, sent.length())
        assertEquals("غروب", sent.getJSONObject(0).getString("body"))

        a.screen.find<View>(R.id.shared_gallery).performClick()
        val gallery = dialog()
        waitFor("gallery") { gallery.texts().any { it.startsWith("1 صورة") } }
    }

    @Test fun emptyComposerRecordsAVoiceNoteThatIsSentAfterReview() {
        start()
        val mic = a.screen.find<Button>(R.id.send)
        mic.performClick()
        // Without RECORD_AUDIO the first tap only requests the permission and creates no voice
        // composer.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertNull(a.voiceComposer)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic.performClick()
        val d = dialog()
        val primary = d.findViewWithTag<Button>("voice_primary")
        assertEquals("إيقاف ومراجعة", primary.text.toString())
        // Robolectric's MediaRecorder writes no file: the test writes the "recording" and its duration.
        val file = VoiceComposer::class.java.getDeclaredField("file").apply { isAccessible = true }.get(a.voiceComposer) as File
        val audio = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)
        file.writeBytes(audio)
        // 65000 ms rounds to 65 s, (65000 + 500) / 1000, which VoicePlayer.format shows as 1:05.
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        primary.performClick()
        assertEquals("▶ معاينة 1:05", d.findViewWithTag<TextView>("voice_preview").text.toString())
        // The second tap on the same button sends the reviewed note.
        primary.performClick()
        waitFor("voice bubble") { shown("▶ رسالة صوتية 1:05") }
        val row = Supa.list("messages", "select=*&audio_path=not.is.null", mona).getJSONObject(0)
        assertEquals(65, row.getInt("audio_seconds"))
        // The uploaded bytes must equal the recorded file.
        assertArrayEquals(audio, PrivateMedia.download("voice", row.getString("audio_path"), mona))
        // A tap downloads the note once into cacheDir/voice and plays it.
        val cached = File(File(a.cacheDir, "voice"), row.getString("audio_path").replace('/', '_'))
        // Registered before the tap so that preparing the cached file succeeds in
        // ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.path), ShadowMediaPlayer.MediaInfo(65000, 0))
        val label = list.withText("▶ رسالة صوتية 1:05") as TextView
        label.performClick()
        // While playing, the label switches to the pause form with the same duration.
        waitFor("playing") { label.text.toString() == "⏸ 1:05" }
        // The download was written to the cache path that later taps reuse.
        assertArrayEquals(audio, cached.readBytes())
    }

    @Test fun emojiPanelInsertsAndDeletesAnEmojiAndBackClosesIt() {
        start()
        // The button shows 😊 (drawn as emoji art) before the first toggle.
        assertEquals("😊", a.screen.find<TextView>(R.id.emoji_btn).text.toString())
        a.screen.find<View>(R.id.emoji_btn).performClick()
        val host = a.screen.findViewWithTag<View>("emoji_host")
        assertTrue(host.isShown)
        val grid = host.findViewWithTag<GridView>("emoji_grid")
        grid.performItemClick(null, 0, 0)
        // Tapping the first cell inserts that item's character sequence into the composer.
        assertEquals((grid.adapter.getItem(0) as EmojiArt.Item).sequence, composer.text.toString())
        // Each emoji's placeholder art is its own.
        val keys = EmojiArt.all(a).map { it.key }.distinct()
        // Equal counts mean no two distinct keys share byte-identical art.
        assertEquals(keys.size, keys.map { app.assets.open("emoji/$it.webp").readBytes().toList() }.toSet().size)
        // One delete removes the whole inserted sequence, even when it spans several chars.
        host.findViewWithTag<View>("emoji_delete").performClick()
        assertEquals("", composer.text.toString())
        // Back closes the emoji panel first and leaves the chat open.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertFalse(host.isShown)
        assertTrue(a.inChat)
    }
}
