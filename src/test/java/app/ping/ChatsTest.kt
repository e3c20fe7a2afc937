package app.ping

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J4 chats tab, J5 search, J6 requests bar, J7 friends screen, J24 badge dialog. */
class ChatsTest : AppKit() {
    private fun send(from: Supa.Session, to: Supa.Session, body: String) =
        Supa.insert("messages", JSONObject().put("sender", from.userId).put("recipient", to.userId).put("body", body), from)

    private fun ListView.rowTexts() = (0 until childCount).map { getChildAt(it).texts().joinToString(" ") }

    /** A finger's tap on [v] in a row: the touch goes through the list, as on a device. */
    private fun ListView.tap(v: View) {
        val at = IntArray(2).also(v::getLocationInWindow); val l = IntArray(2).also(::getLocationInWindow)
        val x = at[0] - l[0] + v.width / 2f; val y = at[1] - l[1] + v.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test fun chatsTabListsThreadsWithBadgeAndRefreshes() {
        val ali = signIn("ali", store = true)
        send(signIn("mona"), ali, "أهلاً يا علي")
        val a = launch()
        val list = a.screen.find<ListView>(R.id.list)
        waitFor("threads") { list.childCount == 1 }
        assertTrue(list.rowTexts()[0].contains("منى") && list.rowTexts()[0].contains("أهلاً يا علي"))
        // The refresh keeps running while the tab shows: a new thread appears after the interval.
        send(signIn("ping"), ali, "مرحبًا بيك في Ping")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("second thread") { list.childCount == 2 }
        val official = list.all().filterIsInstance<TextView>().first { it.id == R.id.name && it.text.toString() == "Ping" }
        assertNotNull(official.compoundDrawablesRelative[2])
        official.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.toString() == BadgeUi.explanation)
        // A name without a badge takes no tap of its own: tapping it opens the chat like the rest of the row.
        list.tap(list.all().filterIsInstance<TextView>().first { it.id == R.id.name && it.text.toString() == "منى" })
        waitFor("chat") { a.inChat }
    }

    @Test fun pausedAndResumedWhileAFetchRunsTheRefreshKeepsOneCycle() {
        val fetches = Semaphore(0); val gate = CountDownLatch(1); var applied = false
        val refresh = VisibleScreenRefresh(1_000, { true }, { fetches.release(); gate.await(); { applied = true } })
        refresh.resume(); refresh.pause(); refresh.resume()
        assertTrue(fetches.tryAcquire(5, TimeUnit.SECONDS))
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(300)); gate.countDown()
        waitFor("fetch applied") { applied }
        // The next fetch comes 1 s after the finished one, and no second cycle fetches before it.
        looper.idleFor(Duration.ofMillis(700))
        assertFalse(fetches.tryAcquire(1, TimeUnit.SECONDS))
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(fetches.tryAcquire(5, TimeUnit.SECONDS))
        refresh.close()
    }

    @Test fun failedRefreshWithNothingLoadedSaysSo() {
        signIn("ali", store = true)
        stubs.stop()
        val empty = launch().screen.find<TextView>(R.id.empty)
        waitFor("failure text") { empty.isShown && empty.text.startsWith("تعذر التحديث") }
    }

    @Test fun searchFindsAnAccountSendsARequestAndFollowsItsState() {
        signIn("ali", store = true)
        val a = launch()
        val query = a.screen.find<EditText>(R.id.query)
        val list = a.screen.find<ListView>(R.id.list)
        /** Searches [text] with the keyboard's search key; the first result's action once the new results show. */
        fun search(text: String): Button {
            val before = list.adapter
            query.setText(text); query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            waitFor("results") { list.adapter !== before && list.childCount == 2 }
            return list.getChildAt(1).find(R.id.action)
        }
        query.setText("منى")
        // Typing waits 400 ms before searching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor("results") { list.adapter is SearchAdapter && list.childCount == 2 }
        val action = list.getChildAt(1).find<Button>(R.id.action)
        assertEquals(a.getString(R.string.add_friend), action.text.toString())
        action.performClick()
        waitFor("request sent") { action.text.toString() == a.getString(R.string.request_sent) }
        val mona = signIn("mona")
        assertEquals(FriendState.INCOMING, FriendsRepository.load(mona).rows.single().state)
        // A new search remembers the request.
        waitFor("request remembered") { search("منى").text.toString() == a.getString(R.string.request_sent) }
        // The keyboard's search key searches at once; a too-short query goes back to the chats.
        query.setText("@م")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("chats again") { list.adapter is ChatsAdapter }
        // mona accepts; after the tab's refresh a new search offers to message her, which opens the chat.
        FriendsRepository.accept(FriendsRepository.load(mona).rows.single().fid, mona)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        var message: Button? = null
        waitFor("friend") { search("منى").also { message = it }.text.toString() == a.getString(R.string.message_action) }
        message!!.performClick()
        waitFor("chat") { a.inChat }
    }

    @Test fun requestsBarShowsIncomingRequestsAndAccepts() {
        val mona = signIn("mona", store = true)
        val a = launch()
        val bar = a.screen.find<TextView>(R.id.requests_bar)
        waitFor("chats loaded") { a.screen.find<TextView>(R.id.empty).isShown }
        // A request that arrives while the tab shows appears with the tab's refresh.
        FriendsRepository.request(mona.userId, signIn("ali"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("requests bar") { bar.isShown }
        assertTrue(bar.text.contains("1"))
        bar.performClick()
        val list = a.screen.find<ListView>(R.id.list)
        waitFor("requests list") { list.childCount == 2 }
        assertTrue(list.rowTexts()[1].contains("علي"))
        list.getChildAt(1).find<Button>(R.id.action).performClick()
        waitFor("accepted") { !bar.isShown }
        assertEquals(FriendState.FRIEND, FriendsRepository.load(mona).rows.single().state)
        bar.performClick()
        assertTrue(list.adapter is ChatsAdapter)
    }

    @Test fun friendsScreenListsFriendsAndOpensTheirChat() {
        val ali = signIn("ali", store = true)
        befriend(ali, signIn("mona"))
        val a = launch()
        a.screen.find<Button>(R.id.section).performClick()
        // A tab tapped while the first load still runs gets that load's lists.
        a.screen.withText("الطلبات").performClick(); a.screen.withText("أصدقائي").performClick()
        val list = a.screen.findViewWithTag<ListView>("friends_list")
        waitFor("friends") { list.childCount == 1 }
        list.getChildAt(0).find<Button>(R.id.action).performClick()
        waitFor("chat") { a.inChat }
        assertEquals("منى", a.screen.find<TextView>(R.id.peer_name).text.toString())
        a.onBackPressed()
        assertNull(a.screen.findViewById<TextView>(R.id.peer_name))
    }
}
