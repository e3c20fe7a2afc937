package app.ping

import android.content.Context

/**
 * Truncates toward zero, e.g. 3 at density 2.625 gives 7, not 8.
 */
fun Int.dp(ctx: Context): Int = (this * ctx.resources.displayMetrics.density).toInt()
