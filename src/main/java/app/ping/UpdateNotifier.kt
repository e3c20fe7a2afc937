/*
 * Runs background checks against a JSON release manifest and posts at most one notification for
 * each newer build. schedule enqueues UpdateWorker twice, once as a delayed one-time request and
 * once as a periodic request. Each worker run calls fetchLatest and passes the codes to
 * shouldNotify. When shouldNotify agrees, it calls postNotification and records the code.
 * shouldNotify returns true only when the manifest code beats both the installed code and the last
 * announced code. For example, with installed 10 and last announced 12, a manifest code of 12
 * gives false and 13 gives true.
 */
package app.ping

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * إشعار تحديث عند توفر إصدار أحدث. يفحص حمولة النشر (latest.json) دورياً عبر
 * WorkManager؛ يُرسل إشعاراً مرة واحدة لكل إصدار جديد.
 * لا يمس أي منطق رسائل.
 */
object UpdateNotifier {

    /**
     * The same id is used to create the channel and to build the notification; on API 26 and up, a
     * notification posted to a channel that does not exist is not shown.
     */
    const val CHANNEL_ID = "ping_updates"
    /**
     * UpdateWorker keeps the last announced code under "notified_code" in this preferences file.
     */
    const val PREFS = "update_notify"
    /**
     * Set to true on the intent that opens MainActivity when the notification is tapped.
     */
    const val EXTRA_CHECK_UPDATE = "check_update"
    /**
     * With KEEP, later calls to schedule leave an already enqueued periodic job and its timing
     * untouched.
     */
    private const val WORK_NAME = "ping-update-check"
    private const val LATEST_URL = "https://updates.example/app/latest.json"
    /** "$server/app/latest.json" when the System property ping.server is set. */
    internal fun latestUrl() = System.getProperty("ping.server")?.let { "$it/app/latest.json" } ?: LATEST_URL

    /** ينشئ قناة الإشعارات (مرة واحدة). */
    fun ensureChannel(ctx: Context) {
        // Notification channels exist only from API 26; older releases need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This lookup makes repeated calls from postNotification do nothing after the first.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID, "تحديثات Ping",
                        NotificationManager.IMPORTANCE_DEFAULT
                    ).apply { description = "تنبيه عند توفر إصدار جديد" }
                )
            }
        }
    }

    /** يُجدول فحصاً لاحقاً (تأجيل قصير) ثم فحوصات دورية كل 15 دقيقة. */
    fun schedule(ctx: Context) {
        // فحص شبه فوري بعد 45 ثانية.
        val quick = OneTimeWorkRequestBuilder<UpdateWorker>()
            .setInitialDelay(45, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            ).build()
        // REPLACE cancels a quick check that has not run yet, so schedule calls close together
        // restart the 45-second delay and produce one check.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "ping-update-check-now", ExistingWorkPolicy.REPLACE, quick
        )
        // فحوصات دورية ثابتة.
        val periodic = PeriodicWorkRequestBuilder<UpdateWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.MINUTES)
            .build()
        // Fifteen minutes is the shortest period WorkManager allows; when the worker returns
        // retry, waits grow from 10 minutes as 10, 20, 40.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, periodic
        )
    }

    /** هل إذن الإشعارات ممنوح؟ (1-12 دائماً مُعطى.) */
    fun notificationsAllowed(ctx: Context): Boolean {
        // POST_NOTIFICATIONS became a runtime permission at API 33, so older releases are treated
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** يجلب latest.json ويُرجعه، أو يرمي عند فشل الشبكة. */
    @Throws(IOException::class, JSONException::class)
    internal fun fetchLatest(): JSONObject {
        val conn = URL(latestUrl()).openConnection() as HttpURLConnection
        // Connect and read each allow 10 s, so a stalled server costs about 20 s before a timeout
        // IOException reaches the worker.
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        try {
            // Any status other than 200, redirects included, becomes an IOException that the
            // worker handles.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            return JSONObject(conn.inputStream.bufferedReader().readText())
        } finally {
            // Runs on both success and failure, so the connection is released on every path.
            conn.disconnect()
        }
    }

    /** هل ينبغي إظهار إشعار لإصدار أحدث لم يُعلَن عنه بعد؟ (دالة صرفة.) */
    internal fun shouldNotify(currentCode: Int, latestCode: Int, lastNotifiedCode: Int): Boolean =
        latestCode > currentCode && latestCode > lastNotifiedCode

    /** يُرسل الإشعار، أو يُتجاهَل بأمان إن لم يُمنح الإذن. */
    internal fun postNotification(ctx: Context, versionCode: Int, versionName: String) {
        // Returns quietly, but the worker still records the code afterwards, so this version is
        // not announced again once permission is later granted.
        if (!notificationsAllowed(ctx)) return
        ensureChannel(ctx)
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP brings an
        // existing MainActivity to the front.
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra(EXTRA_CHECK_UPDATE, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With a fixed request code and UPDATE_CURRENT, each post reuses one PendingIntent and
        // refreshes its extras.
        val pending = PendingIntent.getActivity(
            ctx, 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val note = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("تحديث جديد لـ Ping")
            .setContentText("الإصدار $versionName متاح - اضغط للتحديث")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Because the id is fixed, a notice for a newer version replaces the previous one instead
        // of stacking.
        nm.notify(1001, note)
    }
}
