package app.ping

import android.app.Activity
import android.app.NotificationManager
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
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

class UpdateTest : AppKit() {
    private val updates get() = stubs.updates

    @Before fun installedApk() {
        // Robolectric installs the app from the resource APK the build makes (target/ping-res.apk): that is version 24.
        updates.base = File(app.applicationInfo.sourceDir)
        // FileProvider caches its paths (with an earlier test's data dir) in a static.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test fun workerNotifiesOncePerVersion() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // WorkManager (joined through androidx-startup in AppKit) keeps the first test's application in a static.
        if (WorkManagerImpl.getInstance(app).applicationContext !== app) WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        val nm = app.getSystemService(NotificationManager::class.java)
        fun run() = OneTimeWorkRequest.Builder(UpdateWorker::class.java).build().also {
            WorkManager.getInstance(app).enqueue(it)
            waitFor { WorkManager.getInstance(app).getWorkInfoById(it.id).get()!!.state.isFinished }
        }
        run()
        val open = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra(UpdateNotifier.EXTRA_CHECK_UPDATE, false))
        nm.cancelAll()
        run()
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test fun upToDate() {
        updates.versionCode = 24
        UpdateChecker.check(Robolectric.buildActivity(Activity::class.java).setup().get())
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("عندك آخر إصدار", ShadowToast.getTextOfLatestToast())
    }

    /** Offers the patch, downloads and applies it, and opens the installer on the checked file. */
    private fun accept(): Activity {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateChecker.check(a)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog()
        val patch = updates.manifest().getJSONArray("patches").getJSONObject(0).getLong("size")
        assertTrue(d.findViewById<TextView>(R.id.update_subtitle)!!.text.contains(UpdateChecker.formatSize(patch)))
        d.findViewById<Button>(android.R.id.button1)!!.performClick()
        return a
    }

    @Test fun patchIsAppliedCheckedAndInstalled() {
        val a = accept()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("app.ping.fileprovider", install.data!!.authority)
        assertArrayEquals(updates.target(), File(a.cacheDir, "updates").listFiles()!!.single().readBytes())
        assertTrue("24-25.patch" in updates.requests && "ping-25.apk" !in updates.requests)
    }

    @Test fun corruptDownloadLeavesNoFile() {
        updates.corrupt = true
        val a = accept()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(0, File(a.cacheDir, "updates").listFiles()!!.size)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
