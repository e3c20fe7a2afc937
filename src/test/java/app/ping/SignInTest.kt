/*
 * Checks three ways into the chats against the stubs. At start, a stored expired session is
 * refreshed. An emailed code signs in only when it is right. Google sign-in stores the stub
 * account's email. Every flow ends by waiting for onChats.
 */
package app.ping

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.GoogleSignIn

/** J1 start, J2 sign-in by emailed code, J3 Google sign-in. */
class SignInTest : AppKit() {
    /**
     * Only the chats screen has the search field, so its presence marks that sign-in finished.
     */
    private fun MainActivity.onChats() = screen.findViewById<EditText>(R.id.query) != null

    @Test fun startOpensSignInWithoutSessionAndChatsWithARefreshedOne() {
        assertNotNull(launch().screen.findViewById<Button>(R.id.google_signin))
        // expiresAt 0 makes the stored session expired, so the start must refresh it: the token
        // changes and the user id stays.
        val old = signIn("ali").copy(expiresAt = 0)
        SessionStore(app).save(old)
        val a = launch()
        waitFor("chats") { a.onChats() }
        assertNotEquals(old.accessToken, SessionStore(app).load()!!.accessToken)
        assertEquals(old.userId, a.session!!.userId)
    }

    @Test fun emailedCodeSignsInAndBadInputShowsTheError() {
        val a = launch()
        val v = a.screen
        val error = v.find<TextView>(R.id.error)
        v.find<Button>(R.id.send).performClick()
        // Sending with no email shows the error at once, with no wait.
        assertTrue(error.isShown)
        v.find<EditText>(R.id.email).setText("mona@ping.test")
        v.find<Button>(R.id.send).performClick()
        val verify = v.find<Button>(R.id.verify)
        waitFor("code sent") { verify.isShown }
        assertEquals(a.getString(R.string.resend), v.find<Button>(R.id.send).text.toString())
        val code = v.find<EditText>(R.id.code)
        // A code that surely differs from the real one: 111111 when the real code is 000000, else
        // 000000.
        code.setText(if (code("mona@ping.test") == "000000") "111111" else "000000")
        verify.performClick()
        // Waits until the error shows and verify is enabled again before checking that nothing was
        // stored.
        waitFor("wrong code") { error.isShown && verify.isEnabled }
        assertNull(SessionStore(app).load())
        code.setText(code("mona@ping.test"))
        verify.performClick()
        waitFor("chats") { a.onChats() }
        assertEquals("mona@ping.test", SessionStore(app).load()!!.email)
    }

    @Test fun googleSignInOpensTheChats() {
        val a = launch()
        a.screen.find<Button>(R.id.google_signin).performClick()
        waitFor("chats") { a.onChats() }
        assertEquals(GoogleSignIn.account, SessionStore(app).load()!!.email)
    }
}
