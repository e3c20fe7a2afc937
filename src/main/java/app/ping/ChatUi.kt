/*
 * Converts dp to pixels and truncates: 10 at density 2.625 gives 26.
 */
package app.ping

import android.content.Context

fun dp(value: Int, ctx: Context): Int = (value * ctx.resources.displayMetrics.density).toInt()
