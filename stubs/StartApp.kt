// The host that starts the app here, since there is no device: it starts the stand-ins (Stubs), launches
// MainActivity under Robolectric, prints the texts of the first screen and saves a PNG of it.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
//   [-Dping.screenshot=file.png] [-Dping.account=ali  (start signed in as that seeded account)]
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.ping.MainActivity
import app.ping.SessionStore
import app.ping.Supa
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [GoogleSignIn::class], qualifiers = "ar-w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val stubs = Stubs.start()
        try {
            System.getProperty("ping.account")?.takeIf { it.isNotBlank() }?.let { name ->
                val email = "$name@ping.test"
                Supa.sendCode(email)
                val code = stubs.backend.log.last { it.startsWith("email to $email:") }.takeLast(6)
                SessionStore(RuntimeEnvironment.getApplication()).save(Supa.verifyCode(email, code))
            }
            Robolectric.setupContentProvider(InitializationProvider::class.java, "app.ping.androidx-startup")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            check(idle(10_000) { activity.root.childCount > 0 }) { "no screen shown" }
            idle(1_000) { false } // lets the first screen's own loads land
            val shown = activity.root.getChildAt(0).all().filter { it.isShown }.filterIsInstance<TextView>()
            println("== Ping: visible screen texts ==")
            for (t in shown) listOfNotNull(t.text, t.hint).map { it.toString() }.filter { it.isNotBlank() }.forEach(::println)
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val png = File(System.getProperty("ping.screenshot")?.takeIf { it.isNotBlank() } ?: "target/ping-start.png")
            png.absoluteFile.parentFile.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        } finally {
            stubs.stop()
        }
    }

    /** Idles the main looper until [done] or [ms] pass; tells whether [done] came true. */
    private fun idle(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(15) }
        ShadowLooper.idleMainLooper()
        return done()
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
}
