/*
 * Covers the updates tab's channels and groups and the stories tab's statuses, driving
 * MainActivity through its views while other users act directly through Supa. Each test signs the
 * device user in with store = true before launching, so the app opens on the chats screen, and
 * then switches tabs by clicking the last TextView whose text equals the tab's string. List
 * contents are read from the adapters' rows rather than from rendered children. Every wait goes
 * through waitFor, so background loads and realtime posts reach the UI before the assertions run.
 */
package app.ping

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** J17 channels and groups tab, J18 statuses tab. */
class ChannelsStatusesTest : AppKit() {
    /**
     * The chats screen is recognized by its search field; used to wait until the launched activity
     * has loaded it.
     */
    private fun MainActivity.onChats() = screen.findViewById<View>(R.id.query) != null
    /**
     * Matches the label exactly and clicks the last such TextView; last() throws when the tab is
     * not on screen.
     */
    private fun MainActivity.tab(label: Int) =
        screen.all().filterIsInstance<TextView>().last { it.text.toString() == getString(label) }.performClick()
    private fun MainActivity.list() = screen.find<ListView>(R.id.list)
    /**
     * Empty while the list has no ChannelsAdapter, so waits on titles() keep polling instead of
     * failing on a cast.
     */
    private fun MainActivity.titles() = (list().adapter as? ChannelsAdapter)?.rows?.map { it.title }.orEmpty()
    private fun MainActivity.messages() = (screen.find<ListView>(R.id.messages).adapter as ChatAdapter).rows
    private fun MainActivity.statuses() = (list().adapter as StatusesAdapter).rows


    @Test fun memberReadsTheChannelPostsInTheGroupAndSeesOthersPostsLive() {
        signIn("mona", store = true)
        val ali = signIn("ali")
        val a = launch()
        waitFor("chats") { a.onChats() }
        a.tab(R.string.updates_feed)
        waitFor("channels") { a.titles().isNotEmpty() }
        // mona sees exactly one channel, though no step in this test creates it.
        assertEquals(listOf("أخبار Ping"), a.titles())
        a.list().performItemClick(null, 0, 0)
        // A non-empty peer_status marks the channel's header as loaded.
        waitFor("channel") { a.screen.findViewById<TextView>(R.id.peer_status)?.text?.isNotEmpty() == true }
        assertEquals(2, a.messages().size)
        // The channel opens read-only for mona: the notice is shown and the composer bar is
        // hidden.
        assertTrue(a.screen.find<View>(R.id.broadcast_notice).isShown)
        assertFalse(a.screen.find<View>(R.id.composer_bar).isShown)

        a.screen.find<View>(R.id.back).performClick()
        a.screen.find<Button>(R.id.choose_groups).performClick()
        waitFor("groups") { a.titles() == listOf("أصحاب") }
        // Streams open before entering the group; the wait below needs a new one, so ali's later
        // posts are not made before the group's subscription exists.
        val before = liveStreams()
        a.list().performItemClick(null, 0, 0)
        waitFor("group") { a.screen.find<View>(R.id.composer_bar).isShown && liveStreams().any { it !in before } }
        assertFalse(a.screen.find<View>(R.id.broadcast_notice).isShown)
        a.screen.find<EditText>(R.id.composer).setText("أنا جاية")
        a.screen.find<Button>(R.id.send).performClick()
        waitFor("sent") { a.messages().any { it.mine && it.body == "أنا جاية" } }
        // Read back with ali's session, so the stored post is visible to another member and not
        // only drawn locally.
        val stored = Supa.list("channel_messages", "select=body&channel_id=eq.ashab", ali)
        assertTrue((0 until stored.length()).any { stored.getJSONObject(it).getString("body") == "أنا جاية" })

        fun post(channel: String, body: String) =
            Supa.insert("channel_messages", JSONObject().put("channel_id", channel).put("sender", ali.userId).put("body", body), ali)
        // The first post goes to another channel and the second to this group; once the second has
        // arrived live, the first must still be absent.
        post("ping-news", "في القناة التانية")
        post("ashab", "تمام")
        waitFor("live post") { a.messages().any { !it.mine && it.body == "تمام" } }
        assertTrue(a.messages().none { it.body == "في القناة التانية" })
    }

    @Test fun onlyOwnersAndAdminsPostInChannelsAndUnknownRolesNever() {
        // Pure policy checks with no UI: owners and admins may post in a channel, while a group
        // moderator, a null role and a null kind all get false.
        assertTrue(ChannelPolicy.canPost("channel", "owner") && ChannelPolicy.canPost("channel", "admin"))
        assertFalse(ChannelPolicy.canPost("group", "moderator") || ChannelPolicy.canPost("group", null) || ChannelPolicy.canPost(null, "member"))
    }

    @Test fun publishedStatusShowsInMyListAndFullScreenForAFriend() {
        val ali = signIn("ali", store = true)
        val mona = signIn("mona")
        befriend(ali, mona)
        val a = launch()
        waitFor("chats") { a.onChats() }
        a.tab(R.string.stories)
        // The add_status button appearing marks the statuses tab as loaded.
        waitFor("statuses") { a.screen.findViewById<View>(R.id.add_status) != null }
        a.screen.find<View>(R.id.add_status).performClick()
        val compose = a.screen
        assertEquals(R.id.compose_root, compose.id)
        val text = compose.find<EditText>(R.id.status_text)
        compose.find<Button>(R.id.publish).performClick()
        // Publishing with empty text is refused and sets an error on the field.
        assertNotNull(text.error)
        // The third palette swatch chooses the background expected in the stored status below.
        compose.find<LinearLayout>(R.id.palette).getChildAt(2).performClick()
        text.setText("في الشغل")
        compose.find<Button>(R.id.publish).performClick()
        // own_only_note appears on the own-statuses list, which must also have loaded rows.
        waitFor("my statuses") { a.screen.findViewById<View>(R.id.own_only_note) != null && a.statuses().isNotEmpty() }
        assertTrue(a.screen.find<View>(R.id.own_only_note).isShown)
        assertEquals(listOf("في الشغل" to "#059669"), a.statuses().map { it.body to it.bg })

        // Switching the stored session and launching a second activity checks the same status from
        // mona's side as ali's friend.
        SessionStore(app).save(mona)
        val b = launch()
        waitFor("chats") { b.onChats() }
        b.tab(R.string.stories)
        waitFor("friend's status") { b.screen.findViewById<View>(R.id.my_status) != null && b.statuses().isNotEmpty() }
        // Rows carry the author's display name, which differs from the handle used to sign in.
        assertEquals(listOf("علي" to "في الشغل"), b.statuses().map { it.name to it.body })
        b.list().performItemClick(null, 0, 0)
        val d = ShadowDialog.getLatestDialog()
        // The full-screen viewer shows position 1 of 1 and hides delete for a status that is not
        // hers.
        assertEquals("1/1", d.findViewById<TextView>(R.id.full_counter).text.toString())
        assertEquals("في الشغل", d.findViewById<TextView>(R.id.full_body).text.toString())
        assertEquals(View.GONE, d.findViewById<View>(R.id.full_delete).visibility)
    }

    @Test fun ownerDeletesAStatusAfterConfirming() {
        val ali = signIn("ali", store = true)
        // Inserted through Supa before launch, so the tab must load it from the server.
        Supa.insert("statuses", JSONObject().put("author", ali.userId).put("body", "مسافر").put("bg", "#DC2626"), ali)
        val a = launch()
        waitFor("chats") { a.onChats() }
        a.tab(R.string.stories)
        // The my_status row's hint shows the text of ali's status once loaded.
        waitFor("my status row") { a.screen.findViewById<TextView>(R.id.my_status_hint)?.text?.toString() == "مسافر" }
        a.screen.find<View>(R.id.my_status).performClick()
        waitFor("my statuses") { a.screen.findViewById<View>(R.id.own_only_note) != null && a.statuses().isNotEmpty() }
        a.list().performItemClick(null, 0, 0)
        val view = ShadowDialog.getLatestDialog()
        assertEquals("مسافر", view.findViewById<TextView>(R.id.status_body).text.toString())
        view.findViewById<View>(R.id.status_delete).performClick()
        // Delete asks in a second dialog; only its confirm_ok performs the deletion.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_ok).performClick()
        // Success is checked on both sides: the viewer closes and the list shows its empty view,
        // then the server holds no status by ali.
        waitFor("deleted") { !view.isShowing && a.screen.find<View>(R.id.empty).isShown }
        assertEquals(0, a.statuses().size)
        assertEquals(0, Supa.list("statuses", "select=id&author=eq.${ali.userId}", ali).length())
    }
}
