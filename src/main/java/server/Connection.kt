package server

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.nio.channels.SocketChannel

/**
 * One client connection of the local server; it carries its requests one after another.
 */
class Connection(private val channel: SocketChannel) {
    /**
     * Kept for the connection's life, so bytes buffered past one request stay there for the next
     * one on the same connection.
     */
    internal val input = BufferedInputStream(channel.socket().getInputStream())
    /**
     * Nothing reaches the client until a flush, which the exchange's close does.
     */
    internal val output = BufferedOutputStream(channel.socket().getOutputStream())

    /** When the connection last became idle, waiting for its next request. */
    @Volatile
    internal var idleSince = 0L

    /** When its pending request arrived; 0 while no request waits for an answer. */
    @Volatile
    internal var requestSince = 0L

    /**
     * Closing the channel closes its socket streams too. A failed close is ignored, since the
     * connection is dropped either way.
     */
    fun close() {
        try {
            channel.close()
        } catch (e: IOException) {
        }
    }
}
