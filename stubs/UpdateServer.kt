// Stands in for the update server (https://updates.example/app/): serves latest.json, the full APK of the new
// version and a patch in DeltaPatch's format from the installed version 24 to it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

class UpdateServer(
    /** The installed APK (version 24). The resource APK the build makes is what Robolectric loads as the app. */
    var base: File = File("target/ping-res.apk"),
) {
    var versionCode = 25
    /** When true the APK and the patch are built from a damaged copy, while latest.json keeps the true size and SHA-256. */
    var corrupt = false
    val requests = mutableListOf<String>()

    /** The new version: the base with some bytes in the middle replaced and a few bytes appended. */
    fun target(): ByteArray {
        val b = base.readBytes()
        val mid = b.size / 2
        val change = "Ping $versionCode ".repeat(64).toByteArray()
        return b.copyOfRange(0, mid) + change + b.copyOfRange(minOf(b.size, mid + change.size / 2), b.size) + "v$versionCode".toByteArray()
    }

    private fun served() = target().also { if (corrupt) it[it.size / 3] = (it[it.size / 3] + 1).toByte() }

    /** Common prefix and suffix are copied from the base, the rest is inserted. */
    fun patch(from: ByteArray, to: ByteArray): ByteArray {
        var pre = 0
        while (pre < from.size && pre < to.size && from[pre] == to[pre]) pre++
        var suf = 0
        while (suf < from.size - pre && suf < to.size - pre && from[from.size - 1 - suf] == to[to.size - 1 - suf]) suf++
        val mid = to.copyOfRange(pre, to.size - suf)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(GZIPOutputStream(bytes)).use { o ->
            o.writeInt(0x50444731)
            o.writeLong(to.size.toLong())
            o.writeInt(listOf(pre, mid.size, suf).count { it > 0 })
            if (pre > 0) { o.writeByte(0); o.writeLong(0); o.writeInt(pre) }
            if (mid.isNotEmpty()) { o.writeByte(1); o.writeInt(mid.size); o.write(mid) }
            if (suf > 0) { o.writeByte(0); o.writeLong((from.size - suf).toLong()); o.writeInt(suf) }
        }
        return bytes.toByteArray()
    }

    fun manifest(): JSONObject {
        val t = target()
        val sha = MessageDigest.getInstance("SHA-256").digest(t).joinToString("") { "%02x".format(it) }
        return JSONObject().put("versionCode", versionCode).put("versionName", "1.5.${versionCode - 6}")
            .put("notes", "إصلاحات وتحسينات في الأداء").put("url", "ping-$versionCode.apk")
            .put("size", t.size).put("sha256", sha)
            .put("patches", JSONArray().put(JSONObject().put("from", 24).put("url", "24-$versionCode.patch")
                .put("size", patch(base.readBytes(), t).size)))
    }

    fun mount(server: HttpServer) {
        server.createContext("/app/") { ex ->
            val path = ex.requestURI.path.removePrefix("/app/")
            synchronized(requests) { requests += path }
            val (type, body) = when (path) {
                "latest.json" -> "application/json" to manifest().toString().toByteArray()
                "ping-$versionCode.apk" -> "application/vnd.android.package-archive" to served()
                "24-$versionCode.patch" -> "application/octet-stream" to patch(base.readBytes(), served())
                else -> "text/plain" to ByteArray(0)
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }
}
