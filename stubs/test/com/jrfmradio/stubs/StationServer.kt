// Stand-in for the station's server: serves the files of stubs/station on localhost, at the port
// that the app's server URL setting (the string resource streams_url) names.
package com.jrfmradio.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

object StationServer {
    private var server: HttpServer? = null

    fun start(streamsUrl: String) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", URL(streamsUrl).port), 0).apply {
            createContext("/") { exchange ->
                val file = File("stubs/station", exchange.requestURI.path.substringAfterLast('/'))
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { file.inputStream().copyTo(it) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                }
            }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
