/*
 * Polls, every 5 seconds while resumed, the messages exchanged with peer and merges them into the
 * adapter. The first refresh loads the newest 500; later ones fetch up to 100 with ids above the
 * highest loaded. Every 30 seconds they also reread id and read_at of the latest 100 to update
 * read times and drop cached rows absent from that snapshot. Requests run on a new thread; all
 * flags change only on the main thread, and busy keeps requests from overlapping. close() is
 * final, unlike pause().
 */
package app.ping

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.ListView
import org.json.JSONObject

class ForegroundDmSync(
  private val activity: Activity,
  private val session: Supa.Session,
  private val peer: String,
  private val list: ListView,
  private val adapter: ChatAdapter,
  private val parse: (JSONObject) -> Msg,
  private val isCurrent: () -> Boolean,
  private val onChanged: () -> Unit
) {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Filter matching messages sent either way between the two users.
   */
  private val pair = "or=(and(sender.eq.${session.userId},recipient.eq.$peer),and(sender.eq.$peer,recipient.eq.${session.userId}))"
  private var active = false
  private var disposed = false
  /**
   * Set while a request is in flight.
   */
  private var busy = false
  /**
   * Cleared only after a successful merge, so a failed first load is retried in full.
   */
  private var first = true
  /**
   * elapsedRealtime of the last read-time fetch.
   */
  private var metadataAt = 0L
  private val tick = Runnable { refresh() }

  fun resume() {
    if (disposed) return
    active = true
    // Drops a pending tick so resuming starts one cycle, not two.
    handler.removeCallbacks(tick)
    refresh()
  }

  fun pause() {
    active = false
    handler.removeCallbacks(tick)
  }

  fun close() {
    disposed = true
    pause()
  }

  // Drops a tick already queued, so a resume during a request and that request's end leave one cycle.
  private fun schedule() {
    handler.removeCallbacks(tick)
    if (active && !disposed && isCurrent()) handler.postDelayed(tick, 5_000L)
  }

  private fun refresh() {
    if (!active || disposed || !isCurrent()) return
    // Retry on the next tick instead of overlapping requests.
    if (busy) {
      schedule()
      return
    }
    busy = true
    val initial = first
    // Captured on the main thread before the request; 0 when empty, so the next fetch takes all
    // ids above 0.
    val before = adapter.rows.maxOfOrNull { it.id } ?: 0L
    // For example, metadataAt 100000 and now 131000 give 31000, so read times are fetched.
    val withReadTimes = initial || SystemClock.elapsedRealtime() - metadataAt >= 30_000L
    Thread {
      try {
        val query = if (initial) {
          "select=*&$pair&order=id.desc&limit=500"
        } else {
          "select=*&$pair&id=gt.$before&order=id.asc&limit=100"
        }
        val incoming = Supa.list("messages", query, session).let { array ->
          (0 until array.length()).map { parse(array.getJSONObject(it)) }
        }
        // The initial query already returns read_at with the full rows.
        val metadata = if (withReadTimes && !initial) {
          Supa.list("messages", "select=id,read_at&$pair&order=id.desc&limit=100", session)
            .let { array ->
              (0 until array.length()).map {
                val row = array.getJSONObject(it)
                row.getLong("id") to if (row.isNull("read_at")) null else row.getString("read_at")
              }
            }
        } else {
          null
        }
        activity.runOnUiThread {
          busy = false
          // Paused, closed or no longer current during the request: results are discarded.
          if (!active || disposed || !isCurrent()) {
            schedule()
            return@runOnUiThread
          }
          // Within three rows of the end counts as at the bottom.
          val wasAtBottom = list.lastVisiblePosition >= adapter.count - 3
          val merged = merge(adapter.rows, incoming, metadata, initial, before)
          if (adapter.rows != merged) {
            adapter.rows.clear()
            adapter.rows.addAll(merged)
            adapter.notifyDataSetChanged()
            // Scrolls to the end only on first load or if the user was already at the bottom.
            if (initial || wasAtBottom) list.setSelection((adapter.count - 1).coerceAtLeast(0))
          }
          first = false
          if (withReadTimes) metadataAt = SystemClock.elapsedRealtime()
          onChanged()
          schedule()
        }
      } catch (e: Exception) {
        // Any failure is retried after the usual delay.
        activity.runOnUiThread {
          busy = false
          schedule()
        }
      }
    }.start()
  }

  companion object {
    internal fun merge(
      current: List<Msg>,
      incoming: List<Msg>,
      metadata: List<Pair<Long, String?>>?,
      initial: Boolean,
      before: Long
    ): List<Msg> {
      val newest = incoming.maxOfOrNull { it.id } ?: 0L
      // On a full load, cached rows newer than the fetched ones are kept and the rest are
      // replaced.
      val retained = if (initial) current.filter { it.id > newest } else current
      val byId = retained.associateBy { it.id }.toMutableMap()
      // Fetched rows overwrite cached rows with the same id.
      incoming.forEach { byId[it.id] = it }
      metadata?.let { values ->
        val readIds = values.map { it.first }.toSet()
        // Cached rows inside the id range covered by the metadata snapshot but
        // missing from it are dropped; rows outside that range are kept.
        val lowestId = readIds.minOrNull() ?: 0L
        val highestId = readIds.maxOrNull() ?: before
        // With snapshot ids 40 to 60 and before 55, cached ids 40 to 55 absent from the snapshot
        // are removed.
        byId.keys
          .filter { it in lowestId..minOf(highestId, before) && it !in readIds }
          .forEach { byId.remove(it) }
        values.forEach { (id, readAt) ->
          byId[id]?.let { message -> byId[id] = message.copy(readAt = readAt) }
        }
      }
      // Ascending by id, keeping at most the newest 500.
      return byId.values.sortedBy { it.id }.takeLast(500)
    }
  }
}
