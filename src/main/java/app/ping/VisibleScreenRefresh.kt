/*
 * Repeats a fetch on the main looper while a screen is showing. resume starts a refresh at once,
 * each finished refresh schedules the next one intervalMs later, pause stops the cycle and close
 * stops it for good. fetch runs on a fresh thread and returns a callback. That callback is applied
 * on the main thread only if the screen is still active and current.
 */
package app.ping

import android.os.Handler
import android.os.Looper

internal class VisibleScreenRefresh(
    private val intervalMs: Long,
    private val isCurrent: () -> Boolean,
    private val fetch: () -> (() -> Unit),
    private val failed: () -> Unit = {}
) {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = Runnable { refresh() }
    private var active = false
    private var closed = false
    // Stops fetches from overlapping; a tick that arrives while one is in flight only reschedules.
    private var running = false

    fun resume() {
        if (closed) return
        active = true
        // Drops a pending tick so that calling resume twice does not queue two cycles.
        handler.removeCallbacks(tick)
        refresh()
    }

    fun pause() {
        active = false
        handler.removeCallbacks(tick)
    }

    fun close() {
        closed = true
        pause()
    }

    // Drops a tick already queued, so a resume during a fetch and that fetch's end leave one cycle.
    private fun next() {
        handler.removeCallbacks(tick)
        if (active && !closed && isCurrent())
            handler.postDelayed(tick, intervalMs)
    }

    private fun refresh() {
        if (!active || closed || !isCurrent()) return
        if (running) {
            next()
            return
        }
        running = true
        Thread {
            // runCatching catches what fetch throws, so the background thread does not die and
            // failed runs instead.
            val result = runCatching(fetch)
            handler.post {
                running = false
                if (active && !closed && isCurrent()) {
                    result.getOrNull()?.invoke()
                    if (result.exceptionOrNull() != null) failed()
                }
                // This is reached even for results that are discarded, but next checks the same
                // flags itself, so a paused screen is not rescheduled.
                next()
            }
        }.start()
    }
}
