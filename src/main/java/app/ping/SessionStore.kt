/*
 * Keeps the `Supa.Session` in private `SharedPreferences`. `valid` loads the session, refreshes it
 * through `Supa.refreshSession` when it is near expiry, and saves the result. `clear` wipes
 * everything.
 */
package app.ping

import android.content.Context

class SessionStore(ctx: Context) {
  private val sp = ctx.getSharedPreferences("ping_session", Context.MODE_PRIVATE)

  /**
   * Returns null without an access token. Other missing fields become empty or 0.
   */
  fun load(): Supa.Session? {
    val access = sp.getString("access", null) ?: return null
    return Supa.Session(
        access,
        sp.getString("refresh", "") ?: "",
        sp.getLong("expires_at", 0L),
        sp.getString("uid", "") ?: "",
        sp.getString("email", null),
    )
  }

  fun save(s: Supa.Session) {
    sp.edit()
        .putString("access", s.accessToken)
        .putString("refresh", s.refreshToken)
        .putLong("expires_at", s.expiresAt)
        .putString("uid", s.userId)
        .putString("email", s.email)
        .apply()
  }

  /**
   * The lock lets one caller refresh while later callers load the already-saved session. A failed
   * refresh returns null but keeps the stored one.
   */
  @Synchronized fun valid(): Supa.Session? {
    val current = load() ?: return null
    if (!current.expiringSoon()) return current
    return try {
      Supa.refreshSession(current.refreshToken).also(::save)
    } catch (_: Exception) { null }
  }

  fun clear() = sp.edit().clear().apply()
}
