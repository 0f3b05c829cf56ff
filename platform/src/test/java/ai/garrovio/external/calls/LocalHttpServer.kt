/*
 * Runs a JDK HttpServer on loopback at a port the system picks. For each request it records the
 * method, the raw path and query, and any body, then replies with the handler's status and a JSON
 * body. Close it with use so the server stops.
 */
package ai.garrovio.external.calls

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A stand-in for an outside HTTP API on this machine: answers each request with [handler] (status, body), and keeps the requests' paths and queries. */
class LocalHttpServer(private val handler: (path: String, query: String?, body: String) -> Pair<Int, String>) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, and url reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Requests are appended on the server's thread and read on the test's thread, hence the
     * concurrent list.
     */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val uri = exchange.requestURI
            // The raw path and query keep their percent-encoding, so tests can assert on the
            // encoding. The body is appended only when it is non-empty.
            requests += exchange.requestMethod + " " + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "") + (if (body.isEmpty()) "" else " $body")
            // The handler receives the decoded path, but the raw query.
            val (status, answer) = handler(uri.path, uri.rawQuery, body)
            val bytes = answer.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The content length is the byte count of the UTF-8 answer, not its character count.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
