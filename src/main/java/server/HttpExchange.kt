/*
 * Writes one HTTP/1.1 response on a connection of the local server. Headers accumulate in a
 * case-insensitive map until sendHeaders writes the status line and headers to the connection's
 * buffered output. The handler then writes the body through responseBody, whose close flushes and
 * passes the connection back to ServerCore.finish.
 */
package server

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URI
import java.util.TreeMap

/**
 * One request to the local server and its response. Header names are case-insensitive; closing
 * [responseBody] ends the exchange, and closes the connection if no headers were sent.
 */
class HttpExchange internal constructor(
    private val core: ServerCore,
    private val connection: Connection,
    private val uri: URI,
    private val keepAlive: Boolean,
) {
    private val headers = TreeMap<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER)

    private var headersSent = false

    val responseBody: OutputStream = object : FilterOutputStream(connection.output) {
        // Makes close run once, so finish is never called twice for the same exchange.
        private var closed = false

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
        }

        override fun close() {
            if (closed) return
            closed = true
            val sent = try {
                out.flush()
                true
            } catch (e: IOException) {
                false
            }
            core.finish(connection, keepAlive && sent && headersSent)
        }
    }

    fun uri(): URI = uri

    fun addHeader(name: String, value: String) {
        headers.getOrPut(name) { mutableListOf() }.add(value)
    }

    /**
     * Sends a 200 status and the headers; [length] replaces any Content-Length added before.
     */
    fun sendResponseHeaders(length: Int) {
        sendHeaders(200, "OK", length)
    }

    internal fun sendHeaders(status: Int, reason: String, length: Int) {
        // A TreeMap keeps the stored key's original spelling on put, so removing first makes the
        // name Content-Length. For example, a content-length of 999 added earlier gives way to the
        // real length, such as 5.
        headers.remove("Content-Length")
        headers["Content-Length"] = mutableListOf(length.toString())
        val head = StringBuilder("HTTP/1.1 $status $reason\r\n")
        headers.forEach { (name, values) -> values.forEach { head.append("$name: $it\r\n") } }
        head.append("\r\n")
        // Clears the request stamp so the response timer stops counting this request.
        connection.requestSince = 0
        headersSent = true
        try {
            connection.output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        } catch (e: IOException) {
            // A failed write closes the connection before the exception reaches the handler.
            core.finish(connection, false)
            throw e
        }
    }
}
