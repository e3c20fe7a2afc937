/*
 * Talks to one Supabase project over HttpURLConnection for auth, PostgREST, storage and realtime.
 * Every REST and auth call goes through request, which builds its connection with open, sends an
 * optional body and either returns the response bytes or throws an IOException. The auth calls
 * post without a session and turn the JSON reply into a Session, whose access token open later
 * sends as a Bearer header. subscribe uses open directly and keeps one long-lived stream on its
 * own daemon thread, handing each event to a ChangeListener.
 */
package app.ping

import java.io.Closeable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Minimal Supabase client: auth (email code, Google id token, refresh), PostgREST, storage and realtime. */
object Supa {
    private const val ANON_KEY = "YOUR_ANON_KEY"
    /**
     * The system property is read on every access, so it can redirect requests at any time.
     */
    private val base get() = System.getProperty("ping.server") ?: "https://YOUR_PROJECT.supabase.co"

    /**
     * expiresAt is in Unix seconds, not milliseconds.
     */
    data class Session(val accessToken: String, val refreshToken: String, val expiresAt: Long, val userId: String, val email: String?) {
        /**
         * With 45 seconds left, 45 <= 60 gives true, so a refresh is due before the token actually
         * lapses.
         */
        fun expiringSoon(): Boolean = expiresAt - System.currentTimeMillis() / 1000 <= 60
    }

    interface ChangeListener { fun onChange(event: String, table: String, record: JSONObject?, old: JSONObject?) }

    /**
     * query is a PostgREST filter string appended as written, for example select=*&id=eq.5.
     */
    fun list(table: String, query: String, s: Session) = JSONArray(text(request("GET", "rest/v1/$table?$query", s)))
    /**
     * Because open always sends Prefer return=representation, the reply is a JSON array of the
     * affected rows.
     */
    fun insert(path: String, json: JSONObject, s: Session) = JSONArray(text(request("POST", "rest/v1/$path", s, json)))
    fun update(table: String, filter: String, json: JSONObject, s: Session) =
        JSONArray(text(request("PATCH", "rest/v1/$table?$filter", s, json)))
    fun delete(table: String, filter: String, s: Session) = JSONArray(text(request("DELETE", "rest/v1/$table?$filter", s)))

    /**
     * create_user true asks the server to create an account for an email it doesn't know yet.
     */
    fun sendCode(email: String) { request("POST", "auth/v1/otp", null, JSONObject().put("email", email).put("create_user", true)) }
    fun verifyCode(email: String, code: String) =
        auth("verify", JSONObject().put("type", "email").put("email", email).put("token", code))
    fun refreshSession(refreshToken: String) = auth("token?grant_type=refresh_token", JSONObject().put("refresh_token", refreshToken))
    fun signInWithIdToken(idToken: String) =
        auth("token?grant_type=id_token", JSONObject().put("provider", "google").put("id_token", idToken))

    private fun auth(path: String, body: JSONObject): Session {
        val j = JSONObject(text(request("POST", "auth/v1/$path", null, body)))
        val user = j.getJSONObject("user")
        // When expires_at is missing or 0, expiry is now plus expires_in, and 3600 seconds if that
        // is missing too.
        val expires = j.optLong("expires_at").takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000 + j.optLong("expires_in", 3600))
        // The isNull check is needed because org.json's optString turns a JSON null into the text
        // "null".
        return Session(j.getString("access_token"), j.getString("refresh_token"), expires, user.getString("id"),
            user.optString("email").takeIf { it.isNotEmpty() && !user.isNull("email") })
    }

    /** Follows one table's changes (server-sent events) on a daemon thread until closed. */
    fun subscribe(table: String, s: Session, listener: ChangeListener): Closeable = object : Closeable, Runnable {
        // conn is written on the worker thread and read by close on another thread, hence
        // @Volatile.
        @Volatile var conn: HttpURLConnection? = null
        @Volatile var closed = false
        // A daemon thread does not keep the process alive after the rest of the app stops.
        init { Thread(this, "realtime-$table").apply { isDaemon = true }.start() }
        override fun run() {
            try {
                // A read timeout of 0 waits without limit, because events may be minutes apart.
                val c = open("GET", "realtime/v1/changes?table=$table", s).apply { readTimeout = 0 }
                conn = c
                // If close ran before the connection opened, or the server refused, the connection
                // is dropped and the thread ends.
                if (closed || c.responseCode != HttpURLConnection.HTTP_OK) return c.disconnect()
                c.inputStream.bufferedReader().forEachLine { line ->
                    if (!closed && line.startsWith("data:")) {
                        // A line such as data: {"type":"INSERT"} loses its five-character prefix;
                        // a data line that is not JSON throws and ends the stream through the
                        // outer catch.
                        val event = JSONObject(line.substring(5).trim())
                        // A listener's exception is swallowed so one failing callback does not end
                        // the subscription.
                        runCatching { listener.onChange(event.getString("type"), event.optString("table", table), event.optJSONObject("record"), event.optJSONObject("old_record")) }
                    }
                }
            } catch (_: Exception) {}
        }
        // The JVM's connection waits for the blocked reader before it disconnects, so that runs off the caller's thread.
        override fun close() { closed = true; Thread { conn?.disconnect() }.apply { isDaemon = true }.start() }
    }

    private fun text(b: ByteArray) = String(b, Charsets.UTF_8)

    private fun open(method: String, path: String, s: Session?): HttpURLConnection {
        // The query is passed through as written; only bytes outside printable ASCII are escaped.
        val url = path.toByteArray().joinToString("") { b -> (b.toInt() and 255).let { if (it in 33..126) it.toChar().toString() else "%%%02X".format(it) } }
        return (URL("$base/$url").openConnection() as HttpURLConnection).apply {
            // Times are in milliseconds; subscribe later lifts the read limit for its stream.
            connectTimeout = 15_000; readTimeout = 30_000
            // The JVM's HttpURLConnection (tests) rejects PATCH; Android's accepts it.
            try { requestMethod = method } catch (_: ProtocolException) { requestMethod = "POST"; setRequestProperty("X-HTTP-Method-Override", method) }
            // The apikey goes on every request, whether or not there is a session.
            setRequestProperty("apikey", ANON_KEY)
            setRequestProperty("Prefer", "return=representation")
            // Without a session the server sees only the anonymous key.
            if (s != null) setRequestProperty("Authorization", "Bearer ${s.accessToken}")
        }
    }

    /** One request; [body] is JSON or raw bytes. A non-2xx answer throws IOException with the server's message. */
    internal fun request(method: String, path: String, s: Session?, body: Any? = null, vararg headers: Pair<String, String>): ByteArray {
        val c = open(method, path, s)
        try {
            // Caller headers are applied first, so the JSON Content-Type below overrides any
            // Content-Type a caller passed.
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                // Anything other than a byte array is sent as its toString text, which for a
                // JSONObject is its JSON.
                val bytes = if (body is ByteArray) body else body.toString().toByteArray()
                if (body is JSONObject) c.setRequestProperty("Content-Type", "application/json")
                c.doOutput = true
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                c.outputStream.use { it.write(bytes) }
            }
            val code = c.responseCode
            if (code !in 200..299) {
                // errorStream can be null, for example when the error response has no body, so the
                // message is then empty.
                val msg = c.errorStream?.use { text(it.readBytes()) }.orEmpty()
                val j = runCatching { JSONObject(msg) }.getOrNull()
                // The first non-empty of message, msg or error_description is used; otherwise a
                // 404 with body x becomes "HTTP 404 x".
                throw IOException(listOf("message", "msg", "error_description").map { j?.optString(it).orEmpty() }.firstOrNull { it.isNotEmpty() } ?: "HTTP $code $msg")
            }
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }
}
