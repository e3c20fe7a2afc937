/*
 * Provides the base class for Robolectric tests that drive MainActivity against a local backend
 * started anew for each test. startStubs starts that backend, registers androidx.startup's
 * provider and empties FileProvider's static path cache; stopStubs shuts the backend down
 * afterwards. The main looper is paused, so nothing posted to the main thread runs until a helper
 * idles it, and waitFor does this in a polling loop while background threads do network work. The
 * other helpers sign users in through the emailed code, make them friends, launch the activity and
 * search view trees by text or id.
 */
package app.ping

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.GoogleSignIn
import stubs.Stubs

/** Shared set-up for the tests that drive MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [GoogleSignIn::class])
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppKit {
    /**
     * Replaced in every test by startStubs; code() reads the log kept by its backend.
     */
    lateinit var stubs: Stubs
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun startStubs() {
        stubs = Stubs.start()
        // Robolectric starts no content providers; WorkManager needs androidx.startup's.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.ping.androidx-startup")
        // FileProvider caches its paths (with an earlier test's data dir) in a static.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stopStubs() = stubs.stop()

    /**
     * Takes the last six characters of the newest log line for an email to this address; last()
     * throws when no such line exists, so sendCode must run first.
     */
    fun code(email: String) = stubs.backend.log.last { it.startsWith("email to $email:") }.takeLast(6)

    /** Signs in through the backend's emailed code; [store] also keeps it as the device's session. */
    fun signIn(name: String, store: Boolean = false): Supa.Session {
        val email = "$name@ping.test"
        Supa.sendCode(email)
        // verifyCode uses the code just read from the log, so these two calls must stay in this
        // order.
        return Supa.verifyCode(email, code(email)).also { if (store) SessionStore(app).save(it) }
    }

    fun befriend(a: Supa.Session, b: Supa.Session) {
        // a requests b; b then finds a's row in its own list and accepts it by that row's fid, so
        // first() throws if the request is not visible to b.
        FriendsRepository.request(b.userId, a)
        FriendsRepository.accept(FriendsRepository.load(b).rows.first { it.uid == a.userId }.fid, b)
    }

    /**
     * setup() drives the activity to resumed; the wait then idles the paused looper until the root
     * holds a first screen.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { a -> waitFor { a.root.childCount > 0 } }

    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        // Allows ten seconds of wall-clock time; the looper is idled between checks so that
        // results posted from background threads get delivered.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(); Thread.sleep(15)
        }
        // One more idle runs whatever the last successful check's work posted.
        ShadowLooper.idleMainLooper()
    }

    /** The backend's open realtime streams: Supa.subscribe connects on its own thread, so a test waits for it. */
    fun liveStreams() = (stubs.backend.javaClass.getDeclaredField("subs").apply { isAccessible = true }.get(stubs.backend) as List<*>).toList()

    /**
     * The decor view of the most recently shown dialog; throws when that dialog has no window.
     */
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Encodes a blank 6×4 bitmap at quality 90, giving real image bytes in the chosen format.
     */
    fun image(format: Bitmap.CompressFormat): ByteArray =
        ByteArrayOutputStream().also { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(format, 90, it) }.toByteArray()

    /** From the open in-app gallery, picks [bytes] through the system picker; returns the decoded photo preview. */
    fun pickImage(a: MainActivity, bytes: ByteArray, n: Int = 1): View {
        dialog().withText("كل الصور").performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // n gives each pick its own content URI, so a second pick in the same test registers a
        // fresh stream.
        val uri = Uri.parse("content://picked/$n")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // The result is delivered for the intent that was started, so the activity's handler
        // receives the URI; the preview is ready once photo_send becomes enabled after decoding.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return dialog().also { p -> waitFor("preview decoded") { p.find<Button>(R.id.photo_send).isEnabled } }
    }

    val MainActivity.screen: View get() = root.getChildAt(0)

    /**
     * Depth-first, each view before its children; texts() and withText() only consider shown
     * views, and withText matches by substring and throws when nothing matches.
     */
    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    fun View.texts(): List<String> = all().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
    fun View.withText(text: String): View = all().first { it.isShown && (it as? TextView)?.text?.toString()?.contains(text) == true }
    fun <T : View> View.find(id: Int): T = findViewById(id)
}
