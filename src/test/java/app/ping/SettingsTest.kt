/*
 * Drives the settings flows of MainActivity end to end against the test stubs. Every test signs
 * ali in with a stored session and calls open, which launches the activity, waits for the chats
 * screen and taps the avatar and a section row. The test then acts on whatever a.screen holds.
 * Each open call reassigns the shared field a, so section and later lookups work on the most
 * recent launch. Results are checked on screen and also on the stored side, through direct Supa
 * reads, FriendsRepository searches, SessionStore and ThemeStore.
 */
package app.ping

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J19 profile, privacy and sign-out, J20 appearance, J21 about and sharing; ali on the device. */
class SettingsTest : AppKit() {
    /**
     * Set only by open, and read by section and every assertion, so section must not be called
     * before open has run in the same test.
     */
    lateinit var a: MainActivity

    /** From the chats screen: the avatar opens settings home, then the [section]'s row. */
    private fun open(section: String): View {
        // Waiting for the avatar means the first load has put the chats screen in place before it
        // is tapped; inside the lambda, a is the new launch, not the field.
        a = launch().also { a -> waitFor("chats") { a.screen.findViewById<View>(R.id.avatar) != null } }
        a.screen.find<View>(R.id.avatar).performClick()
        return section(section)
    }

    /**
     * getValue throws for a key missing from SettingsSections.sections. After tapping the row, it
     * returns a.screen as it stands then, which is the section the tap opened, so callers get that
     * section's views.
     */
    private fun section(name: String): View = a.screen.withText(SettingsSections.sections.getValue(name)).also { it.performClick() }.let { a.screen }

    /**
     * Reads ali's own profiles row from the server, so assertions see what was stored, not what
     * the form shows; getJSONObject(0) throws if the filter matched no row.
     */
    private fun profile(s: Supa.Session) = Supa.list("profiles", "select=*&id=eq.${s.userId}", s).getJSONObject(0)
    /**
     * True when mona's search for ali's name returns any row; checked before and after the privacy
     * switch to show that the searchable flag reaches search.
     */
    private fun findsAli(mona: Supa.Session) = FriendsRepository.search("علي", mona, emptyList()).isNotEmpty()

    @Test fun profileIsFilledSavedAndReloadedAndPrivacyPhotoAndSignOutWork() {
        val ali = signIn("ali", store = true); val mona = signIn("mona")
        var v = open("profile")
        // The form fills after a load, so the name is waited for before the other fields are read.
        waitFor("form filled") { v.find<EditText>(R.id.edit_name).text.toString() == "علي" }
        assertEquals("ali", v.find<EditText>(R.id.edit_handle).text.toString())
        // The spaces around the name and the leading @ on the handle are dropped on save: the
        // stored handle reads ali_h below, and the reloaded name has no spaces.
        v.find<EditText>(R.id.edit_name).setText(" علي حسن "); v.find<EditText>(R.id.edit_handle).setText("@ali_h")
        v.find<EditText>(R.id.edit_bio).setText("بحب القهوة")
        v.find<View>(R.id.save_profile).performClick()
        val status = v.find<TextView>(R.id.profile_status)
        waitFor("saved") { status.isShown && status.text.toString() == a.getString(R.string.saved_ok) }
        assertEquals("ali_h", profile(ali).getString("handle"))
        // Profile photo: the system picker's image, previewed and sent, becomes the avatar.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The read-images permission is granted just above, so the button goes to the picker;
        // pickImage answers it with a generated JPEG and returns the view that holds the send
        // button.
        v.find<View>(R.id.profile_photo_btn).performClick()
        val preview = pickImage(a, image(Bitmap.CompressFormat.JPEG))
        preview.find<View>(R.id.photo_send).performClick()
        waitFor("photo saved") { status.text.toString() == "تم حفظ صورة البروفايل" }
        // The avatar path starts with ali's user id as its folder.
        assertTrue(profile(ali).getString("avatar").startsWith("${ali.userId}/"))
        // Privacy: hiding from search saves at once and mona's search no longer finds ali.
        assertTrue(findsAli(mona))
        // Back leads to the settings home, whose rows section can tap without a relaunch.
        a.onBackPressed()
        v = section("privacy")
        val searchable = v.find<Switch>(R.id.sw_searchable)
        // The switch shows the stored value only after it loads, so the test waits for it to be on
        // before turning it off.
        waitFor("switches filled") { searchable.isChecked }
        searchable.performClick()
        waitFor("privacy saved") { v.find<TextView>(R.id.privacy_status).let { it.isShown && it.text.toString() == a.getString(R.string.saved_ok) } }
        assertEquals(false, profile(ali).getBoolean("searchable"))
        assertFalse(findsAli(mona))
        // A relaunched activity shows the saved values; signing out forgets the session.
        v = open("profile")
        waitFor("form reloaded") { v.find<EditText>(R.id.edit_name).text.toString() == "علي حسن" }
        assertEquals("ali_h" to "بحب القهوة", v.find<EditText>(R.id.edit_handle).text.toString() to v.find<EditText>(R.id.edit_bio).text.toString())
        v.find<View>(R.id.sign_out).performClick()
        assertTrue(a.screen.findViewById<View>(R.id.google_signin) != null)
        // After sign-out the sign-in screen shows and no session is left in the store.
        assertNull(SessionStore(app).load())
    }

    @Test fun failedPrivacySaveSaysSoAndFlipsTheSwitchBack() {
        signIn("ali", store = true)
        val v = open("privacy")
        val online = v.find<Switch>(R.id.sw_online)
        waitFor("switches filled") { online.isChecked }
        // The stubs stop only after the switches filled, so the first load works and just the save
        // fails.
        stubs.stop()
        online.performClick()
        val status = v.find<TextView>(R.id.privacy_status)
        waitFor("failure shown") { status.isShown && status.text.startsWith("حصلت مشكلة") }
        // The switch must be back on, as it was before the tap, next to the failure text.
        assertTrue(online.isChecked)
    }

    @Test fun lightThemeRecoloursTheScreenAndAThemeCardRebuildsCustomization() {
        signIn("ali", store = true)
        val v = open("theme")
        val title = v.find<TextView>(R.id.settings_title)
        // Before any choice, the title uses the text colour resource.
        assertEquals(a.getColor(R.color.text), title.currentTextColor)
        v.find<View>(R.id.theme_light).performClick()
        assertEquals(ThemeStore.LIGHT, ThemeStore.current(a))
        // Choosing light recolours the title view already on screen, with no new screen.
        assertEquals(ThemeCatalog.theme("classic_light").palette.text.toInt(), title.currentTextColor)
        v.find<View>(R.id.font_btn).performClick()
        val home = a.screen
        val heading = home.withText("المظهر والتخصيص") as TextView
        assertEquals(ThemeCatalog.theme("classic_light").palette.text.toInt(), heading.currentTextColor)
        val red = ThemeCatalog.theme("amoled_red")
        (home.withText(red.nameAr).parent as View).performClick()
        assertNotSame(home, a.screen)
        assertEquals("amoled_red", ThemeStore.config(a).themeId)
        assertEquals(ThemeStore.DARK, ThemeStore.current(a))
        assertEquals(red.palette.text.toInt(), (a.screen.withText("المظهر والتخصيص") as TextView).currentTextColor)
        // A chosen wallpaper, a colour under a repeating tile, shows behind settings and chats.
        a.screen.withText("الخلفيات").performClick()
        (a.screen.withText("لوتس").parent as View).performClick()
        assertEquals("lotus", ThemeStore.config(a).wallpaperId)
        // The screen background must be a LayerDrawable whose second layer is a bitmap repeating
        // on the x axis; the colour lies under it in layer 0.
        fun tiled() = (a.screen.background as? LayerDrawable)?.getDrawable(1).let { it is BitmapDrawable && it.tileModeX == Shader.TileMode.REPEAT }
        a.onBackPressed()
        assertTrue(tiled())
        // Two more backs leave settings for the chats, recognised by the requests bar, which must
        // show the same tiled wallpaper.
        a.onBackPressed(); a.onBackPressed()
        assertTrue(a.screen.findViewById<View>(R.id.requests_bar) != null && tiled())
    }

    @Test fun theDefaultLookRestoresSwitchesAndLayersAndAnAccentStillRecoloursIt() {
        signIn("ali", store = true)
        val v = open("theme")
        val online = v.find<Switch>(R.id.sw_online)
        // A detached view whose one-layer background has the card colour, so ThemeStore.apply's
        // effect on layered backgrounds can be read back from layer 0.
        val layered = View(a).apply { background = LayerDrawable(arrayOf(ColorDrawable(a.getColor(R.color.card)))) }
        // Taps a look button, reapplies the current mode to layered, and returns the colour of
        // layer 0.
        fun look(button: Int): Int {
            v.find<View>(button).performClick(); ThemeStore.apply(layered, ThemeStore.current(a))
            return ((layered.background as LayerDrawable).getDrawable(0) as ColorDrawable).color
        }
        assertEquals(ThemeCatalog.theme("classic_light").palette.card.toInt(), look(R.id.theme_light))
        assertEquals(0xFFCBD5E1.toInt(), online.trackTintList?.defaultColor)
        assertEquals(a.getColor(R.color.card), look(R.id.theme_dark))
        // Going back to dark removes both tints from the switch, so the default look leaves its
        // own styling.
        assertNull(online.trackTintList ?: online.thumbTintList)
        // Light once more sets the track tint again, and the look ends on dark for the accent
        // step.
        look(R.id.theme_light)
        assertEquals(0xFFCBD5E1.toInt(), online.trackTintList?.defaultColor)
        look(R.id.theme_dark)
        // A red accent on the default look reaches the settings screen's switches.
        v.find<View>(R.id.font_btn).performClick()
        a.screen.withText("اللون المميز").performClick()
        a.screen.all().first { it.contentDescription == "أحمر" }.performClick()
        a.onBackPressed()
        // After back, the settings screen is built again, and its online switch thumb takes the
        // resolved palette's primary colour.
        assertEquals(ThemeStore.resolved(a).palette.primary.toInt(), a.screen.find<Switch>(R.id.sw_online).thumbTintList?.defaultColor)
    }

    @Test fun infoShowsVersionAndLicenceAndSupportSharesTheApk() {
        signIn("ali", store = true)
        val v = open("info")
        // The version reads left to right inside the Arabic line.
        assertTrue(v.find<TextView>(R.id.version).text.contains("\u202A${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\u202C"))
        v.withText("رخصة OFL-1.1").performClick()
        val licence = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog must show the bundled licence asset in full.
        assertEquals(app.assets.open("licenses/OFL-1.1").reader().readText(), licence.findViewById<TextView>(android.R.id.message)!!.text.toString())
        licence.dismiss()
        a.onBackPressed()
        // section returns the support screen, whose share button leads to a chooser.
        section("support").find<View>(R.id.share_apk).performClick()
        // The share starts after a wait, so the test polls for the started activity.
        waitFor("chooser") { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The getParcelableExtra overload without a class argument is deprecated, so the warning
        // is suppressed.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val apk = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream's URI comes from the app's FileProvider authority, inside an
        // ACTION_SEND intent.
        assertEquals("app.ping.fileprovider" to Intent.ACTION_SEND, apk.authority to send.action)
    }
}
