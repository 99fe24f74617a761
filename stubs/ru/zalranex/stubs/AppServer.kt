// Stand-in, not app code: a small working replacement for the app's own server on 127.0.0.1.
// /api/blob?bytes=N sends N bytes for the speed test; /api/latest describes the update that the
// updates folder holds (its latest.properties: versionCode, versionName, file) and /api/files/…
// serves that file, with Range for a resumed download.
package ru.zalranex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Properties
import java.util.concurrent.Executors

/**
 * Serves on a loopback port chosen at start. /api/blob streams the requested number of patterned
 * bytes, up to MAX_BLOB. /api/latest turns latest.properties in the updates folder into JSON whose
 * url points at /api/files/, and that path sends the named file from the folder, starting at a
 * Range offset with status 206. pointAppAtLocal starts the server once per JVM and passes its
 * address through system properties.
 */
class AppServer(private val updates: File) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it, "app-server").apply { isDaemon = true } }
        server.createContext("/api/blob") { blob(it) }
        server.createContext("/api/latest") { latest(it) }
        server.createContext("/api/files/") { file(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun blob(ex: HttpExchange) = ex.use {
        val bytes = Regex("bytes=(\\d+)").find(ex.requestURI.rawQuery ?: "")?.groupValues?.get(1)?.toLongOrNull()
        if (bytes == null || bytes > MAX_BLOB) return ex.sendResponseHeaders(400, -1)
        ex.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
        val chunk = ByteArray(64 * 1024) { (it * 31).toByte() }
        var left = bytes
        while (left > 0) {
            val n = minOf(left, chunk.size.toLong()).toInt()
            ex.responseBody.write(chunk, 0, n)
            left -= n
        }
    }

    private fun latest(ex: HttpExchange) = ex.use {
        val meta = File(updates, "latest.properties")
        if (!meta.isFile) return ex.sendResponseHeaders(404, -1)
        val p = Properties().apply { meta.reader().use { load(it) } }
        val name = p.getProperty("file")
        val json = """{"versionCode":${p.getProperty("versionCode").toInt()},""" +
            """"versionName":"${p.getProperty("versionName")}","url":"/api/files/$name"}"""
        val body = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun file(ex: HttpExchange) = ex.use {
        val f = File(updates, ex.requestURI.path.removePrefix("/api/files/"))
        if (!f.isFile || f.parentFile.canonicalFile != updates.canonicalFile) return ex.sendResponseHeaders(404, -1)
        val from = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range") ?: "")
            ?.groupValues?.get(1)?.toLong()?.coerceAtMost(f.length()) ?: 0L
        if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${f.length() - 1}/${f.length()}")
        ex.sendResponseHeaders(if (from > 0) 206 else 200, f.length() - from)
        f.inputStream().use { it.skip(from); it.copyTo(ex.responseBody) }
        Unit
    }

    companion object {
        const val MAX_BLOB = 64L * 1024 * 1024
        val UPDATES = File("stubs/updates")

        /** Starts the server once per JVM and points the app's settings at it. */
        fun pointAppAtLocal(updates: File = UPDATES): String {
            System.getProperty("wificheck.server")?.let { return it }
            val base = AppServer(updates).base
            System.setProperty("wificheck.server", base)
            System.setProperty("wificheck.update", "$base/api/latest")
            return base
        }
    }
}
