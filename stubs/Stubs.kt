// Stands in for the servers Ping talks to: one local HTTP server carrying the Supabase-style backend
// (Backend) and the update server (UpdateServer); Supa and UpdateNotifier find it through the
// "ping.server" system property.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Stubs private constructor(private val server: HttpServer, private val pool: ExecutorService,
                                val backend: Backend, val updates: UpdateServer) {
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() {
        server.stop(0)
        pool.shutdownNow() // ends open realtime streams
        System.clearProperty("ping.server")
    }

    companion object {
        fun start(seed: File = File("stubs/seed.json")): Stubs {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            // Cached pool: realtime (SSE) connections hold their thread while open.
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stubs-http").apply { isDaemon = true } }
            server.executor = pool
            val backend = Backend(seed)
            backend.mount(server)
            val updates = UpdateServer(); updates.mount(server)
            server.start()
            return Stubs(server, pool, backend, updates).also { System.setProperty("ping.server", it.url) }
        }
    }
}
