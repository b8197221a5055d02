/*
 * Runs a small HTTP/1.1 server over NIO. start registers the non-blocking server channel with the
 * selector, schedules the idle sweep (and the response sweep when enabled) and starts a daemon
 * dispatcher that accepts connections. Each accepted connection is served on the executor, which
 * must be set before start. serve reads one request and routes it by longest path prefix or
 * answers 404. The exchange's close calls finish, which queues the next serve for a kept-alive
 * connection. allConnections tracks every open connection and idleConnections those waiting
 * between requests; closeConnection drops a connection from both.
 */
package server

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executor
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread

/**
 * The local server's state and work. A dispatcher thread accepts connections; each request is read
 * on [executor] and handed to the context whose path is the longest prefix of the request's path.
 */
class ServerCore(address: InetSocketAddress) {
    val protocol = "http"

    /** Guarded by this core. */
    val contexts = mutableListOf<ServerContext>()

    val logger: Logger = Logger.getLogger(ServerCore::class.java.name)

    val serverChannel: ServerSocketChannel = ServerSocketChannel.open()

    /**
     * Binding here makes construction throw when the port is taken, and the channel is closed
     * first so the failed server holds no socket.
     */
    init {
        try {
            serverChannel.bind(address)
        } catch (e: IOException) {
            serverChannel.close()
            throw e
        }
    }

    /**
     * Initialized after the init block, so a failed bind never opens a selector.
     */
    val selector: Selector = Selector.open()

    /** Runs the reading of requests; set before [start]. */
    lateinit var executor: Executor

    @Volatile
    var started = false

    @Volatile
    var terminating = false

    @Volatile
    var finished = false

    val allConnections: MutableSet<Connection> = Collections.synchronizedSet(HashSet())

    val idleConnections: MutableSet<Connection> = Collections.synchronizedSet(HashSet())

    /** Closes connections idle past [IDLE_LIMIT]. */
    val timer = Timer("local-server-idle", true)

    /** Closes connections whose request waits past the longest wait set; only if [timer1Enabled]. */
    lateinit var timer1: Timer

    internal fun start() {
        started = true
        serverChannel.configureBlocking(false)
        serverChannel.register(selector, SelectionKey.OP_ACCEPT)
        // The idle sweep runs every 10 s and closes connections idle for more than 30 s, so an
        // idle connection can stay open for up to about 40 s.
        timer.schedule(closeExpired(idleConnections, IDLE_LIMIT) { it.idleSince }, CHECK_PERIOD, CHECK_PERIOD)
        if (timer1Enabled) {
            timer1 = Timer("local-server-response", true)
            // The period is the smaller of 10 s and the limit. For example, a 2000 ms limit is
            // checked every 2 s, so a late response is closed within about 4 s.
            val period = minOf(CHECK_PERIOD, maxResponseTime)
            timer1.schedule(closeExpired(allConnections, maxResponseTime) { it.requestSince }, period, period)
        }
        thread(name = "local-server-dispatcher", isDaemon = true) { dispatch() }
    }

    private fun dispatch() {
        try {
            while (!finished) {
                selector.select()
                val keys = selector.selectedKeys()
                for (key in keys) {
                    // Once terminating is set, acceptable keys are skipped but still cleared
                    // below.
                    if (!key.isValid || !key.isAcceptable || terminating) continue
                    try {
                        // accept on a non-blocking channel returns null when no connection is
                        // pending, and that key is skipped.
                        val channel = serverChannel.accept() ?: continue
                        val connection = Connection(channel)
                        allConnections.add(connection)
                        executor.execute { serve(connection) }
                    } catch (e: IOException) {
                        logger.log(Level.FINE, "accept failed", e)
                    }
                }
                // The selector never removes selected keys itself; clearing them keeps handled
                // keys out of the next round.
                keys.clear()
            }
        } catch (e: IOException) {
            logger.log(Level.WARNING, "dispatcher stopped", e)
        } finally {
            // The selector is released whichever way the loop ends.
            selector.close()
        }
    }

    /** Reads the connection's next request and hands it to its context, or answers 404. */
    private fun serve(connection: Connection) {
        // Any read failure, such as a malformed line, a bad Content-Length or a client leaving
        // mid-headers, leads to closing the connection.
        val exchange = try {
            readRequest(connection)
        } catch (e: Exception) {
            null
        }
        if (exchange == null || terminating) {
            closeConnection(connection)
            return
        }
        val path = exchange.uri().path ?: "/"
        // The longest prefix wins, and among equal paths maxByOrNull keeps the first added. With
        // contexts /a, /a/b and /a/b, the path /a/b/c.ts picks the first /a/b.
        val context = synchronized(this) {
            contexts.filter { path.startsWith(it.path) }.maxByOrNull { it.path.length }
        }
        try {
            if (context == null) {
                // Unrouted paths get an empty 404, and closing its body still lets a keep-alive
                // connection stay.
                exchange.sendHeaders(404, "Not Found", 0)
                exchange.responseBody.close()
            } else {
                context.handler.onResult(exchange)
            }
        } catch (e: Exception) {
            logger.log(Level.WARNING, "request to $path failed", e)
            closeConnection(connection)
        }
    }

    private fun readRequest(connection: Connection): HttpExchange? {
        val input = connection.input
        // End of stream before any byte means the client left between requests: null, not an
        // error.
        val requestLine = readLine(input) ?: return null
        // Leaving the idle set and stamping the request here hands the connection from the idle
        // sweep to the response sweep.
        idleConnections.remove(connection)
        connection.requestSince = System.currentTimeMillis()
        val parts = requestLine.split(" ")
        // The request line must split on single spaces into exactly method, target and version.
        if (parts.size != 3) throw IOException("bad request line: $requestLine")
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: throw IOException("connection closed in headers")
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Names are lowercased and a repeated header keeps its last value; lines with no colon
            // after the first character are ignored.
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        // The body is read and discarded byte by byte so the next request starts at the right
        // place; a non-numeric length throws.
        var body = headers["content-length"]?.toLong() ?: 0L
        while (body-- > 0) {
            if (input.read() == -1) throw IOException("connection closed in the body")
        }
        val connectionHeader = headers["connection"]?.lowercase()
        // HTTP/1.0 keeps the connection only with Connection: keep-alive, and other versions keep
        // it unless the header says close.
        val keepAlive = if (parts[2] == "HTTP/1.0") connectionHeader == "keep-alive" else connectionHeader != "close"
        return HttpExchange(this, connection, URI(parts[1]), keepAlive)
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            // End of stream at the start of a line is a clean end, and in the middle of one it is
            // an error.
            if (c == -1) return if (line.isEmpty()) null else throw IOException("connection closed in a line")
            // Lines end at LF with a trailing CR stripped, and each byte maps to one char.
            if (c == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(c.toChar())
        }
    }

    /** Ends an exchange: the connection waits for its next request, or closes. */
    internal fun finish(connection: Connection, keepAlive: Boolean) {
        // A kept connection is queued right away for a serve that blocks reading the next request;
        // idleSince marks when that wait began.
        if (keepAlive && !terminating) {
            connection.idleSince = System.currentTimeMillis()
            idleConnections.add(connection)
            executor.execute { serve(connection) }
        } else {
            closeConnection(connection)
        }
    }

    private fun closeConnection(connection: Connection) {
        allConnections.remove(connection)
        idleConnections.remove(connection)
        connection.close()
    }

    private fun closeExpired(connections: MutableSet<Connection>, limit: Long, since: (Connection) -> Long) =
        object : TimerTask() {
            override fun run() {
                val now = System.currentTimeMillis()
                // Iterating a synchronized set needs its lock. A stamp of 0, never set or cleared
                // once a response began, is outside the range. With limit 30000 at now 100000,
                // stamps from 1 to 69999 expire.
                val expired = synchronized(connections) {
                    connections.filter { since(it) in 1 until now - limit }
                }
                expired.forEach { closeConnection(it) }
            }
        }

    companion object {
        /** The longest wait for a response, in ms, from this system property; unset means none. */
        private val maxResponseTime: Long = java.lang.Long.getLong("evbevex.server.maxResponseTime", -1L)

        val timer1Enabled = maxResponseTime > 0

        private const val IDLE_LIMIT = 30_000L
        private const val CHECK_PERIOD = 10_000L
    }
}
