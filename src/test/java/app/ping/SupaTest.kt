/*
 * Exercises the Supa client and the repositories on it directly, with no screen. It covers code
 * and Google sign-in, PostgREST-style filter strings and which rows each user sees, friend
 * requests, search limits and reactions, session refresh, and private media upload, download and
 * delete. Each test signs users in through the stubs. It asserts on the returned rows, or on the
 * IOException or IllegalStateException thrown for rejected calls.
 */
package app.ping

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SupaTest : AppKit() {
    /**
     * Inserts a message as from and returns the new row's id. A missing media path is sent as
     * JSONObject.NULL, because putting a Kotlin null into a JSONObject removes the key.
     */
    private fun send(from: Supa.Session, to: Supa.Session, body: String, media: String? = null) = Supa.insert("messages",
        JSONObject().put("sender", from.userId).put("recipient", to.userId).put("body", body).put("media_path", media ?: JSONObject.NULL), from)
        .getJSONObject(0).getLong("id")

    @Test fun emailedCodeSignsInOnceAndGoogleTokenSignsInTheSameAccount() {
        Supa.sendCode("ali@ping.test")
        val code = code("ali@ping.test")
        // The wrong code is chosen so that it surely differs from the real one.
        assertThrows(IOException::class.java) { Supa.verifyCode("ali@ping.test", if (code == "000000") "111111" else "000000") }
        val s = Supa.verifyCode("ali@ping.test", code)
        assertEquals("ali@ping.test", s.email)
        // A code works only once: the right one fails when used again.
        assertThrows(IOException::class.java) { Supa.verifyCode("ali@ping.test", code) }
        val google = runBlocking { Supa.signInWithIdToken(GoogleAuth.getIdToken(app)) }
        // The Google token signs in to the same user as the emailed code.
        assertEquals(s.userId, google.userId)
    }

    @Test fun filtersSelectTheRightRows() {
        val (ali, mona, ping) = listOf("ali", "mona", "ping").map { signIn(it) }
        send(mona, ali, "أهلاً")
        send(ali, mona, "صورة", "${ali.userId}/1.jpg")
        send(ali, mona, "ازيك؟")
        send(ping, ali, "مرحباً")
        send(mona, ping, "سر")
        // or=(sender,recipient) newest first, names by id=in.(..)
        assertEquals(listOf("Ping" to "مرحباً", "منى" to "ازيك؟"), ScreenRepository.threads(ali).map { it.name to it.lastBody })
        // not.is.null with nested and(...) inside or(...), order + limit
        val photos = Supa.list("messages", "select=body&media_path=not.is.null&or=(and(sender.eq.${ali.userId},recipient.eq.${mona.userId})," +
            "and(sender.eq.${mona.userId},recipient.eq.${ali.userId}))&order=created_at.desc&limit=1", ali)
        // The or filter keeps only messages between ali and mona, and only the photo has a
        // media_path; newest first, limit 1.
        assertEquals(listOf("صورة"), (0 until photos.length()).map { photos.getJSONObject(it).getString("body") })
        // a user sees only the messages they sent or received
        assertEquals(4, Supa.list("messages", "select=id", ali).length())
        assertEquals(listOf("أخبار Ping"), ScreenRepository.channels(mona, false).map { it.title })
        assertEquals(listOf("أصحاب" to "أنا 🙋‍♀️"), ScreenRepository.channels(mona, true).map { it.title to it.lastBody })
    }

    @Test fun friendRequestsSearchAndReactions() {
        val (ali, mona) = listOf("ali", "mona").map { signIn(it) }
        FriendsRepository.request(mona.userId, ali)
        // The second request for the same pair leaves a single row.
        FriendsRepository.request(mona.userId, ali)
        val incoming = FriendsRepository.load(mona).rows.single()
        assertEquals(FriendState.INCOMING to "علي", incoming.state to incoming.name)
        // Only the receiver may accept; ali, the sender, gets IllegalStateException.
        assertThrows(IllegalStateException::class.java) { FriendsRepository.accept(incoming.fid, ali) }
        FriendsRepository.accept(incoming.fid, mona)
        assertEquals(listOf(FriendState.FRIEND to "منى"), FriendsRepository.load(ali).rows.map { it.state to it.name })

        // A leading @ is allowed in the query.
        assertEquals(listOf("منى"), FriendsRepository.search("@من", ali, emptyList()).map { it.name })
        Supa.update("profiles", "id=eq.${mona.userId}", JSONObject().put("searchable", false), mona)
        // Once mona turns searchable off, the same search finds no one.
        assertEquals(emptyList<UserRow>(), FriendsRepository.search("من", ali, emptyList()))
        repeat(22) { signIn("user$it") }
        // Twenty-two users match, but search returns at most 20.
        assertEquals(20, FriendsRepository.search("user", ali, emptyList()).size)

        val id = send(ali, mona, "👋")
        // Each reaction as emoji, total and whether it is the caller's own, sorted so the order is
        // fixed.
        fun shown(s: Supa.Session) = ReactionsRepository.load(listOf(id), s).map { "${it.emoji}${it.total}${it.mine}" }.sorted()
        assertEquals(listOf("👍1true"), ReactionsRepository.set(id, "👍", mona).map { "${it.emoji}${it.total}${it.mine}" })
        ReactionsRepository.set(id, "❤️", ali)
        assertEquals(listOf("❤️1false", "👍1true"), shown(mona))
        // A new emoji replaces mona's old one: the 👍 goes and ❤️ counts 2.
        ReactionsRepository.set(id, "❤️", mona)
        assertEquals(listOf("❤️2true"), shown(mona))
        // null removes only mona's reaction; ali's ❤️ is left, mine when ali loads it.
        ReactionsRepository.set(id, null, mona)
        assertEquals(listOf("❤️1true"), shown(ali))
    }

    @Test fun expiringSessionIsRefreshed() {
        val s = signIn("mona")
        val store = SessionStore(app)
        store.save(s.copy(expiresAt = 0))
        // valid refreshes the expired session and saves it, so the store returns the fresh one.
        val fresh = store.valid()!!
        assertNotEquals(s.accessToken, fresh.accessToken)
        assertEquals(fresh, store.load())
        assertEquals(s.userId, Supa.list("profiles", "select=id&id=eq.${s.userId}", fresh).getJSONObject(0).getString("id"))
        // The old refresh token no longer works once it has been used.
        assertThrows(IOException::class.java) { Supa.refreshSession(s.refreshToken) }
    }

    @Test fun privateMediaRoundTrip() {
        val s = signIn("ali")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        PrivateMedia.upload("media", "${s.userId}/a.png", png, s)
        // The 4×3 PNG decodes back with width 4.
        assertEquals(4, PrivateMedia.bitmap(PrivateMedia.download("media", "${s.userId}/a.png", s)).width)
        PrivateMedia.delete("media", "${s.userId}/a.png", s)
        assertThrows(IOException::class.java) { PrivateMedia.download("media", "${s.userId}/a.png", s) }
    }
}
