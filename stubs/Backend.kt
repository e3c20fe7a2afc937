// Stand-in for Ping's Supabase project (GoTrue auth, PostgREST tables and RPCs, Storage, Realtime):
// a local backend doing the real work in memory. Emailed codes are "sent" to [log] and stdout.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class Backend(seed: File? = null) {
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Sub(val table: String, val uid: String, val events: LinkedBlockingQueue<String> = LinkedBlockingQueue())

    private val schema = mapOf(
        "profiles" to "id,email,display_name,handle,bio,avatar,searchable,show_online,read_receipts,last_seen",
        "friendships" to "id,requester,addressee,status,created_at",
        "messages" to "id,sender,recipient,body,media_path,media_type,audio_path,audio_seconds,reply_to,read_at,created_at",
        "account_badges" to "user_id,kind",
        "channels" to "id,title,name,kind",
        "channel_members" to "channel_id,user_id,role",
        "channel_messages" to "id,channel_id,sender,body,created_at",
        "statuses" to "id,author,body,bg,created_at",
        "reactions" to "message_id,user_id,emoji",
    ).mapValues { it.value.split(",") }
    private val unique = mapOf("profiles" to listOf("id"), "friendships" to listOf("requester", "addressee"),
        "account_badges" to listOf("user_id", "kind"), "channels" to listOf("id"),
        "channel_members" to listOf("channel_id", "user_id"), "reactions" to listOf("message_id", "user_id"))
    private val defaults = mapOf<String, Any>("searchable" to true, "show_online" to true, "read_receipts" to true, "bio" to "")

    private val tables = schema.keys.associateWith { mutableListOf<JSONObject>() }
    private val seq = HashMap<String, Long>()
    private val users = HashMap<String, String>()                 // email -> uid
    private val codes = HashMap<String, String>()                 // email -> pending code
    private val access = HashMap<String, Pair<String, Long>>()    // access token -> uid, expiry (epoch s)
    private val refresh = HashMap<String, String>()               // refresh token -> uid
    private val files = HashMap<String, ByteArray>()              // "bucket/path" -> bytes
    private val subs = CopyOnWriteArrayList<Sub>()
    private val random = SecureRandom()
    private var clock = 0L

    init {
        // Seed: "accounts" become auth users with profiles; every other key is a table whose string
        // values naming a seeded account's email are replaced by that account's id.
        if (seed != null) synchronized(this) {
            val j = JSONObject(seed.readText())
            j.optJSONArray("accounts")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { user(it.getString("email").lowercase(), it) } }
            for (t in j.keys()) if (t != "accounts") j.getJSONArray(t).let { a ->
                for (i in 0 until a.length()) {
                    val r = a.getJSONObject(i)
                    for (k in r.keys().asSequence().toList()) (r.get(k) as? String)?.let { v -> users[v]?.let { if (k != "email") r.put(k, it) } }
                    insert(t, r, null)
                }
            }
        }
    }

    fun mount(server: HttpServer) {
        for (p in listOf("/auth/v1/", "/rest/v1/", "/storage/v1/", "/realtime/v1/")) server.createContext(p, ::handle)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
                .map { dec(it.substringBefore("=")) to dec(it.substringAfter("=", "")) }
            val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
            val body = ex.requestBody.readBytes()
            // Only the presence of an apikey header is checked here, so any non-empty value
            // passes, whereas Supabase rejects a key that is not one of the project's keys.
            if (ex.requestHeaders.getFirst("apikey").isNullOrEmpty()) throw Fail(401, "No API key found in request")
            when {
                path.startsWith("/auth/v1/") ->
                    reply(ex, 200, synchronized(this) { auth(path.removePrefix("/auth/v1/"), q, json(body)) })
                path.startsWith("/rest/v1/") -> {
                    val uid = uid(ex)
                    // Rows always come back in the body, with 201 for POST and 200 otherwise, as
                    // if Prefer: return=representation were sent. By default PostgREST answers a
                    // POST with an empty 201, and a PATCH or DELETE with 204, unless that header
                    // asks for rows.
                    reply(ex, if (method == "POST") 201 else 200, synchronized(this) { rest(method, path.removePrefix("/rest/v1/"), q, body, uid) })
                }
                path.startsWith("/storage/v1/object/") -> {
                    uid(ex)
                    val key = path.removePrefix("/storage/v1/object/")
                    if (key.count { it == '/' } < 1) throw Fail(400, "bucket and path required")
                    val out: Any = synchronized(this) {
                        when (method) {
                            "GET" -> files[key] ?: throw Fail(404, "Object not found")
                            "DELETE" -> { files.remove(key) ?: throw Fail(404, "Object not found"); JSONArray() }
                            else -> {
                                if (key in files && ex.requestHeaders.getFirst("x-upsert") != "true") throw Fail(409, "The resource already exists")
                                files[key] = body; JSONObject().put("Key", key)
                            }
                        }
                    }
                    reply(ex, 200, out)
                }
                // Realtime here is a server-sent-event stream at one path, filtered by a table
                // query parameter. Supabase Realtime instead speaks Phoenix channel messages over
                // a WebSocket.
                path == "/realtime/v1/changes" -> stream(ex, Sub(q.firstOrNull { it.first == "table" }?.second ?: throw Fail(400, "table required"), uid(ex)))
                else -> throw Fail(404, "no route $method $path")
            }
        } catch (e: Fail) {
            reply(ex, e.code, JSONObject().put("message", e.message))
        } catch (e: Exception) {
            reply(ex, 400, JSONObject().put("message", e.toString()))
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    private fun json(b: ByteArray) = JSONObject(String(b).ifBlank { "{}" })

    private fun reply(ex: HttpExchange, code: Int, out: Any) {
        val bytes = if (out is ByteArray) out else out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (out is ByteArray) "application/octet-stream" else "application/json")
        runCatching { ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
        ex.close()
    }

    // ---- auth

    private fun uid(ex: HttpExchange): String {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: throw Fail(401, "Authorization required")
        // Access tokens are random hex strings looked up in memory, not the signed JWTs GoTrue
        // issues, so a client cannot decode claims from them, although the error texts still say
        // JWT.
        val (uid, exp) = synchronized(this) { access[token] } ?: throw Fail(401, "invalid JWT")
        if (exp <= System.currentTimeMillis() / 1000) throw Fail(401, "JWT expired")
        return uid
    }

    /** The auth user for [email] (ids are stable per email), created with its profiles row on first use. */
    private fun user(email: String, seed: JSONObject? = null): String = users.getOrPut(email) {
        // Ids are name-based UUIDs of the email, so an email gets the same id in every run, unlike
        // GoTrue, which assigns a random id at sign-up.
        val id = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
        val local = email.substringBefore("@")
        insert("profiles", JSONObject().put("id", id).put("email", email).put("handle", seed?.optString("handle")?.ifEmpty { null } ?: local)
            .put("display_name", seed?.optString("display_name")?.ifEmpty { null } ?: local), null)
        id
    }

    private fun auth(path: String, q: List<Pair<String, String>>, a: JSONObject): JSONObject {
        val email = a.optString("email").trim().lowercase()
        return when (path) {
            "otp" -> {
                if (!email.contains("@")) throw Fail(400, "Unable to validate email address: invalid format")
                if (!a.optBoolean("create_user", true) && email !in users) throw Fail(400, "Signups not allowed for otp")
                val code = "%06d".format(Locale.ROOT, random.nextInt(1_000_000))
                codes[email] = code
                "email to $email: code $code".let { log += it; println(it) }
                JSONObject()
            }
            "verify" -> {
                // A code stays valid until it is used or replaced by a newer otp request, with no
                // expiry time, unlike GoTrue's one-time codes.
                if (codes[email] == null || codes[email] != a.optString("token")) throw Fail(403, "Token has expired or is invalid")
                codes.remove(email)
                session(user(email), email)
            }
            "token" -> when (q.firstOrNull { it.first == "grant_type" }?.second) {
                "refresh_token" -> refresh.remove(a.optString("refresh_token"))?.let { uid -> session(uid, users.entries.first { it.value == uid }.key) }
                    ?: throw Fail(400, "Invalid Refresh Token: Refresh Token Not Found")
                "id_token" -> {
                    // The token's signature, audience and expiry are never checked; only the
                    // issuer and email claims are read from the payload, whereas GoTrue verifies
                    // Google's signature before trusting any claim.
                    val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(a.getString("id_token").split(".")[1]))) }.getOrNull()
                    val mail = claims?.optString("email")?.trim()?.lowercase().orEmpty()
                    if (claims?.optString("iss") !in setOf("https://accounts.google.com", "accounts.google.com") || !mail.contains("@"))
                        throw Fail(400, "Bad ID token")
                    session(user(mail), mail)
                }
                else -> throw Fail(400, "unsupported grant_type")
            }
            else -> throw Fail(404, "no auth route $path")
        }
    }

    private fun session(uid: String, email: String): JSONObject {
        val token = { ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(Locale.ROOT, it) } }
        val (a, r, exp) = Triple(token(), token(), System.currentTimeMillis() / 1000 + 3600)
        access[a] = uid to exp; refresh[r] = uid
        return JSONObject().put("access_token", a).put("token_type", "bearer").put("expires_in", 3600).put("expires_at", exp)
            .put("refresh_token", r).put("user", JSONObject().put("id", uid).put("email", email))
    }

    // ---- rest (PostgREST subset)

    private fun rows(t: String) = tables[t] ?: throw Fail(404, "relation \"public.$t\" does not exist")
    private fun Any?.v(): Any? = takeUnless { it == null || it == JSONObject.NULL }
    private fun JSONObject.s(k: String) = opt(k).v()?.toString()
    private fun visible(t: String, r: JSONObject, uid: String?) = uid == null || t != "messages" || r.s("sender") == uid || r.s("recipient") == uid

    private fun rest(method: String, t: String, q: List<Pair<String, String>>, body: ByteArray, uid: String): Any {
        if (t.startsWith("rpc/")) return rpc(t.removePrefix("rpc/"), json(body), uid)
        val cols = schema[t] ?: throw Fail(404, "relation \"public.$t\" does not exist")
        val filters = q.filter { it.first !in setOf("select", "order", "limit", "offset") }
            .map { (k, v) -> if (k == "or" || k == "and") group(k, v, cols) else cond(k, v, cols) }
        val param = { k: String -> q.firstOrNull { it.first == k }?.second }
        // Only plain column names are accepted in select, so PostgREST's embedded resources,
        // aliases and casts fail here with 400.
        val sel = param("select")?.takeIf { it != "*" }?.split(",")?.onEach { if (it !in cols) throw Fail(400, "column $t.$it does not exist") }
        val hit = rows(t).filter { r -> visible(t, r, uid) && filters.all { it(r) } }
        val out = when (method) {
            "GET" -> hit.sortedWith(order(param("order"), cols)).drop(param("offset")?.toInt() ?: 0).take(param("limit")?.toInt() ?: Int.MAX_VALUE)
            "POST" -> String(body).trim().let { if (it.startsWith("[")) JSONArray(it) else JSONArray().put(JSONObject(it)) }
                .let { a -> (0 until a.length()).map { insert(t, a.getJSONObject(it), uid) } }
            "PATCH" -> json(body).let { p ->
                p.keys().forEach { if (it !in cols) throw Fail(400, "column $t.$it does not exist") }
                hit.map { r ->
                    val old = JSONObject(r.toString())
                    p.keys().forEach { r.put(it, p.get(it)) }
                    if (!visible(t, r, uid)) { r.keys().asSequence().toList().forEach { r.put(it, old.get(it)) }; throw Fail(403, "row-level security") }
                    publish(t, "UPDATE", r, old); r
                }
            }
            "DELETE" -> hit.onEach { rows(t).remove(it); publish(t, "DELETE", null, it) }
            else -> throw Fail(405, "method $method")
        }
        return JSONArray(out.map { r -> if (sel == null) JSONObject(r.toString()) else JSONObject().also { o -> sel.forEach { o.put(it, r.opt(it)) } } })
    }

    private fun insert(t: String, src: JSONObject, uid: String?): JSONObject {
        val cols = schema[t] ?: throw Fail(404, "relation \"public.$t\" does not exist")
        src.keys().forEach { if (it !in cols) throw Fail(400, "column $t.$it does not exist") }
        val r = JSONObject()
        for (c in cols) r.put(c, src.opt(c) ?: defaults[c] ?: JSONObject.NULL)
        if ("id" in cols && r.isNull("id")) seq.merge(t, 1L, Long::plus)!!.let { r.put("id", if (t == "channels") "c$it" else it) }
        if ("created_at" in cols && r.isNull("created_at")) r.put("created_at", now())
        if (!visible(t, r, uid) || (t == "messages" && uid != null && r.s("sender") != uid))
            throw Fail(403, "new row violates row-level security policy for table \"$t\"")
        // Prefer headers are never read, so an upsert still fails with 409 on an existing key,
        // where PostgREST given Prefer: resolution=merge-duplicates would update the row.
        unique[t]?.let { key -> if (rows(t).any { o -> key.all { o.s(it) == r.s(it) } }) throw Fail(409, "duplicate key value violates unique constraint on $t") }
        rows(t).add(r)
        publish(t, "INSERT", r, null)
        return r
    }

    /** created_at values: ISO-8601 UTC with milliseconds, strictly increasing so ordering by time is stable. */
    private fun now(): String {
        clock = maxOf(clock + 1, System.currentTimeMillis())
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(clock)
    }

    private fun split(s: String): List<String> {
        val out = mutableListOf(StringBuilder()); var depth = 0
        for (c in s) if (c == ',' && depth == 0) out += StringBuilder() else {
            if (c == '(') depth++ else if (c == ')') depth--
            out.last().append(c)
        }
        return out.map { it.toString() }.filter { it.isNotEmpty() }
    }

    /** or=(a.eq.1,and(b.eq.2,c.is.null)) */
    private fun group(kind: String, body: String, cols: List<String>): (JSONObject) -> Boolean {
        val parts = split(body.trim().removeSurrounding("(", ")")).map { p ->
            when {
                p.startsWith("and(") || p.startsWith("or(") -> group(p.substringBefore("("), p.substring(p.indexOf('(')), cols)
                else -> cond(p.substringBefore("."), p.substringAfter(".", ""), cols)
            }
        }
        return if (kind == "and") { r -> parts.all { it(r) } } else { r -> parts.any { it(r) } }
    }

    private fun cond(col: String, expr: String, cols: List<String>): (JSONObject) -> Boolean {
        if (col !in cols) throw Fail(400, "column $col does not exist")
        if (expr.startsWith("not.")) return cond(col, expr.removePrefix("not."), cols).let { c -> { r -> !c(r) } }
        val op = expr.substringBefore("."); val v = expr.substringAfter(".", "")
        val values = split(v.removeSurrounding("(", ")")).map { it.removeSurrounding("\"") }
        // Only these operators are known; others that PostgREST accepts, such as like, ilike and
        // cs, get a 400 here.
        if (op !in setOf("eq", "neq", "gt", "lt", "gte", "lte", "in", "is")) throw Fail(400, "unknown operator $op")
        return { r ->
            val x = r.opt(col).v()
            when (op) {
                "is" -> if (v == "null") x == null else x?.toString() == v
                "in" -> x != null && values.any { cmp(x, it) == 0 }
                else -> x != null && cmp(x, v).let { c ->
                    when (op) { "eq" -> c == 0; "neq" -> c != 0; "gt" -> c > 0; "lt" -> c < 0; "gte" -> c >= 0; else -> c <= 0 }
                }
            }
        }
    }

    private fun cmp(x: Any, v: String): Int = v.toDoubleOrNull().let { n -> if (x is Number && n != null) x.toDouble().compareTo(n) else x.toString().compareTo(v) }

    /** order=a.desc,b.asc; nulls sort last ascending and first descending, as in Postgres. */
    private fun order(spec: String?, cols: List<String>): Comparator<JSONObject> =
        (spec ?: "").split(",").filter { it.isNotEmpty() }.map { o ->
            val c = o.substringBefore("."); if (c !in cols) throw Fail(400, "column $c does not exist")
            Comparator<JSONObject> { a, b ->
                val (x, y) = a.opt(c).v() to b.opt(c).v()
                val d = when { x == null || y == null -> (if (x == null) 1 else 0) - (if (y == null) 1 else 0); else -> cmp(x, y.toString()) }
                if (o.endsWith(".desc")) -d else d
            }
        }.fold(Comparator { _, _ -> 0 }) { a, b -> a.then(b) }

    // ---- rpc

    private fun rpc(name: String, a: JSONObject, uid: String): JSONArray = JSONArray(when (name) {
        "list_ping_contacts" -> rows("friendships").filter { it.s("requester") == uid || it.s("addressee") == uid }.map { f ->
            val out = f.s("requester") == uid
            val other = f.s(if (out) "addressee" else "requester")
            val p = rows("profiles").firstOrNull { it.s("id") == other }
            JSONObject().put("contact_id", other).put("display_name", p?.opt("display_name")).put("handle", p?.opt("handle"))
                .put("relationship", if (f.s("status") == "accepted") "accepted" else if (out) "pending_out" else "pending_in").put("relation_id", f.get("id"))
        }
        "search_ping_profiles" -> a.optString("query_text").lowercase().let { text ->
            rows("profiles").filter { p -> p.opt("searchable") != false && listOf("display_name", "handle").any { p.s(it)?.lowercase()?.contains(text) == true } }
                .take(20).map { JSONObject().put("id", it.get("id")).put("display_name", it.opt("display_name")).put("handle", it.opt("handle")) }
        }
        "get_ping_reactions" -> a.getJSONArray("p_message_ids").let { ids -> reactions((0 until ids.length()).map(ids::getLong), uid) }
        "set_ping_reaction" -> {
            val id = a.getLong("p_message_id")
            if (rows("messages").none { it.optLong("id") == id && visible("messages", it, uid) }) throw Fail(400, "message not found")
            rows("reactions").filter { it.optLong("message_id") == id && it.s("user_id") == uid }.forEach { rows("reactions").remove(it); publish("reactions", "DELETE", null, it) }
            a.opt("p_emoji").v()?.let { insert("reactions", JSONObject().put("message_id", id).put("user_id", uid).put("emoji", it), uid) }
            reactions(listOf(id), uid)
        }
        else -> throw Fail(404, "function $name not found")
    })

    private fun reactions(ids: List<Long>, uid: String) = rows("reactions")
        .filter { r -> r.optLong("message_id") in ids && rows("messages").any { it.optLong("id") == r.optLong("message_id") && visible("messages", it, uid) } }
        .groupBy { it.optLong("message_id") to it.s("emoji") }
        .map { (k, rs) -> JSONObject().put("message_id", k.first).put("emoji", k.second).put("total", rs.size).put("mine", rs.any { it.s("user_id") == uid }) }

    // ---- realtime (server-sent events)

    private fun publish(t: String, type: String, record: JSONObject?, old: JSONObject?) {
        val e = JSONObject().put("type", type).put("table", t).put("record", record ?: JSONObject.NULL).put("old_record", old ?: JSONObject.NULL).toString()
        for (s in subs) if (s.table == t && (t != "messages" || listOfNotNull(record, old).any { visible(t, it, s.uid) })) s.events.offer(e)
    }

    private fun stream(ex: HttpExchange, sub: Sub) {
        subs += sub
        try {
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            var line = ": connected"
            while (true) {
                out.write("$line\n\n".toByteArray()); out.flush()
                line = sub.events.poll(15, TimeUnit.SECONDS)?.let { "data: $it" } ?: ": keep-alive"
            }
        } catch (_: Exception) {
        } finally { subs -= sub; ex.close() }
    }
}
