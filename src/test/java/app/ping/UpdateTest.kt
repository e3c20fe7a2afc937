/*
 * Tests the update path. UpdateWorker posts a notice once per version, and the notice's intent
 * starts a check. The info screen's check downloads a patch, builds the new apk from it and hands
 * it to the installer. The stubs' updates object holds state the tests share: base is set before
 * each test, versionCode and corrupt steer its answers, and requests records what was fetched.
 * accept is the common path for both install tests and returns once the download has been
 * accepted.
 */
package app.ping

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J22 in-app update from the settings (or the notice's intent), J23 background notice. */
class UpdateTest : AppKit() {
    private val updates get() = stubs.updates

    /**
     * Points the stub's base at the apk Robolectric installed, before every test.
     */
    @Before fun installedApk() {
        // Robolectric installs the app from the resource APK the build makes (target/ping-res.apk): that is version 24.
        updates.base = File(app.applicationInfo.sourceDir)
    }

    @Test fun workerNotifiesOncePerVersion() {
        // The app asks for notices at start; the user allows them.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(launch()).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // WorkManager (joined through androidx-startup in AppKit) keeps the first test's application in a static.
        if (WorkManagerImpl.getInstance(app).applicationContext !== app) WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        val nm = app.getSystemService(NotificationManager::class.java)
        // Enqueues one UpdateWorker and blocks until it reaches a finished state, whatever the
        // outcome.
        fun run() = OneTimeWorkRequest.Builder(UpdateWorker::class.java).build().also {
            WorkManager.getInstance(app).enqueue(it)
            waitFor { WorkManager.getInstance(app).getWorkInfoById(it.id).get()!!.state.isFinished }
        }
        run()
        // The notice opens MainActivity with the check-update flag set.
        val open = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra(UpdateNotifier.EXTRA_CHECK_UPDATE, false))
        nm.cancelAll()
        run()
        // With the first notice cleared, a second run for the same version posts nothing.
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test fun notificationIntentStartsTheCheck() {
        // 24 is the installed version, so the check finds nothing newer and only shows a toast.
        updates.versionCode = 24
        // The extra alone starts the check, with no trip through settings.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(UpdateNotifier.EXTRA_CHECK_UPDATE, true)).setup()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("عندك آخر إصدار", ShadowToast.getTextOfLatestToast())
    }

    /** Settings' info section checks, offers the patch and accepts it. */
    private fun accept(): MainActivity {
        // Notices already allowed, so the only activity started is the installer.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        signIn("ali", store = true)
        val a = launch()
        waitFor("chats") { a.screen.findViewById<View>(R.id.avatar) != null }
        a.screen.find<View>(R.id.avatar).performClick()
        a.screen.withText(SettingsSections.sections.getValue("info")).performClick()
        a.screen.find<View>(R.id.check_update).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog()
        // The stub manifest's first patch size must appear, formatted, in the dialog's subtitle.
        val patch = updates.manifest().getJSONArray("patches").getJSONObject(0).getLong("size")
        assertTrue(d.findViewById<TextView>(R.id.update_subtitle)!!.text.contains(UpdateChecker.formatSize(patch)))
        // button1 accepts; the dialog shown afterwards must have a negative button with this
        // label.
        d.findViewById<Button>(android.R.id.button1)!!.performClick()
        assertEquals("إلغاء", ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button2)!!.text.toString())
        return a
    }

    @Test fun patchIsAppliedCheckedAndInstalled() {
        val a = accept()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        // The installer intent carries the apk MIME type and a FileProvider URI.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("app.ping.fileprovider", install.data!!.authority)
        // The updates cache holds exactly one file, byte for byte the stub's target apk.
        assertArrayEquals(updates.target(), File(a.cacheDir, "updates").listFiles()!!.single().readBytes())
        // Only the 24 to 25 patch is fetched, never the full 25 apk.
        assertTrue("24-25.patch" in updates.requests && "ping-25.apk" !in updates.requests)
    }

    @Test fun corruptDownloadLeavesNoFile() {
        updates.corrupt = true
        val a = accept()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The toast marks the end of the corrupt download: the updates folder is left empty and no
        // installer starts.
        assertEquals(0, File(a.cacheDir, "updates").listFiles()!!.size)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
