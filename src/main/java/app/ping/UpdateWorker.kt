/*
 * Performs one update check per WorkManager run. It fetches the manifest, reads the installed
 * versionCode and compares both with the last announced code. When the manifest is newer, it posts
 * a notification and then stores the new code.
 */
package app.ping

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** يفحص التحديث ويُنبّه. عند أي خطأ يُعيد المحاولة حتى ثلاث مرات ثم يُرجع `success`. */
internal class UpdateWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    /**
     * runAttemptCount starts at 0, so runs 0 to 2 retry and the fourth failure reports success,
     * which leaves a periodic request waiting for its next period.
     */
    override fun doWork(): Result = try {
        val json = UpdateNotifier.fetchLatest()
        // A missing or non-numeric versionCode throws JSONException and goes down the catch path.
        val latest = json.getInt("versionCode")
        val current = applicationContext.packageManager
            .getPackageInfo(applicationContext.packageName, 0).versionCode
        val prefs = applicationContext.getSharedPreferences(UpdateNotifier.PREFS, Context.MODE_PRIVATE)
        val lastNotified = prefs.getInt("notified_code", 0)
        if (UpdateNotifier.shouldNotify(current, latest, lastNotified)) {
            UpdateNotifier.postNotification(
                applicationContext, latest, json.optString("versionName", "")
            )
            // Written only after posting, so a failure earlier leaves the code unrecorded.
            prefs.edit().putInt("notified_code", latest).apply()
        }
        Result.success()
    } catch (e: Exception) {
        // لا يُعطّل المستخدم؛ يُعيد المحاولة حتى ثلاث مرات.
        if (runAttemptCount < 3) Result.retry() else Result.success()
    }
}
