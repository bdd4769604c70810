package com.xt.echoo.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Stand-in for the release server that UpdateCheck.kt asks at the fixed
 * `https://app-updates.example/android-versions.json`: a static file server on 127.0.0.1 that serves
 * the files of the folder it is given (404 for a missing file, 500 for one it cannot read), and
 * the one call that sends the app's fixed host to it. Under Robolectric `java.net` is the JVM's
 * own, so the app's HttpURLConnection code runs unchanged against real HTTP answers.
 */
object UpdateServer {
    private const val HOST = "app-updates.example"

    @Volatile
    private var folder: File? = null
    private var server: HttpServer? = null
    private val gate = Any()

    /** Requests that arrive while [block] runs are answered once it has returned. */
    fun hold(block: () -> Unit) = synchronized(gate, block)

    /** Serves [dir] from now on; the server and the host's redirection start on the first call. */
    @Synchronized
    fun serve(dir: File) {
        folder = dir
        if (server != null) return
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange ->
            synchronized(gate) {}
            exchange.use {
                val file = File(folder, exchange.requestURI.path.removePrefix("/"))
                val found = file.exists()
                val body = if (found) runCatching { file.readBytes() }.getOrNull() else null
                val code = if (!found) 404 else if (body == null) 500 else 200
                exchange.sendResponseHeaders(code, body?.size?.toLong() ?: -1L)
                body?.let { exchange.responseBody.write(it) }
            }
        }
        http.start()
        server = http
        val port = http.address.port
        // Once per JVM: only the update host is answered; any other https address fails, so no
        // run reaches out.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (u.host != HOST) throw IOException("no network here: ${u.host}")
                    return URL("http", "127.0.0.1", port, u.file).openConnection()
                }
            }
        }
    }
}
