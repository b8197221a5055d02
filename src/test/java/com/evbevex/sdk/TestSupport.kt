/*
 * Holds the helpers PlaybackTest uses: a listener that records callbacks, a writer for small HLS
 * or DASH streams on disk, a loop that runs the Robolectric main looper, and a minimal HTTP/1.1
 * client. The client keeps one socket open and reads responses sized by Content-Length, so several
 * requests can share one connection. The tests call awaitMain to wait for callbacks the SDK posts
 * to the main looper.
 */
package com.evbevex.sdk

import android.os.Looper
import com.evbevex.sdk.utils.EvbevexError
import com.evbevex.sdk.utils.EvbevexMessageType
import org.robolectric.Shadows.shadowOf
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.random.Random
import java.util.concurrent.CopyOnWriteArrayList

/** Records what the SDK tells the app, in order, and hands each line to [echo]. */
class RecordingListener(private val echo: (String) -> Unit = {}) : EvbevexSDKListener {
    // The lists are thread-safe, so the test thread can read them while callbacks append. Messages
    // are recorded apart from events, so an events list such as init then auth:VOD stays free of
    // them.
    val events = CopyOnWriteArrayList<String>()
    val messages = CopyOnWriteArrayList<Pair<EvbevexMessageType, String>>()
    val errors = CopyOnWriteArrayList<EvbevexError>()

    private fun event(line: String) {
        events += line
        echo(line)
    }

    override fun onSDKInitSuccess() = event("init")

    override fun onSDKAuth(encryption: String) = event("auth:$encryption")

    override fun onSDKInitError(error: Throwable) = event("initError")

    override fun onSDKMessage(message: String, messageType: EvbevexMessageType) {
        messages += messageType to message
        echo("message $messageType: $message")
    }

    override fun onSDKError(error: EvbevexError) {
        errors += error
        // An error lands both in errors and in events, so an unexpected error also breaks an exact
        // match on events.
        event("error:${error.code}")
    }
}

/** Writes a manifest at [manifestPath] under [root] and the three segments it lists, the last of
 * uneven size; returns the segments by name. */
fun writeStream(root: File, manifestPath: String): Map<String, ByteArray> {
    val manifest = File(root, manifestPath).also { it.parentFile.mkdirs() }
    val dash = manifestPath.endsWith(".mpd")
    // Seeding with the path's hash gives the same segment bytes for the same path on every run.
    val random = Random(manifestPath.hashCode())
    // With 1024-byte chunks these sizes split into 3, 2 and 2 chunks. The last segment, 1500
    // bytes, ends with a 476-byte chunk, which is a multiple of neither 1024 nor 16.
    val segments = listOf(3072, 2048, 1500).mapIndexed { i, size ->
        (if (dash) "seg$i.m4s" else "seg$i.ts") to random.nextBytes(size)
    }.toMap()
    segments.forEach { (name, bytes) -> File(manifest.parentFile, name).writeBytes(bytes) }
    manifest.writeText(
        if (dash) {
            "<MPD><Period><AdaptationSet><Representation id=\"1\"><SegmentList>\n" +
                segments.keys.joinToString("") { "<SegmentURL media=\"$it\"/>\n" } +
                "</SegmentList></Representation></AdaptationSet></Period></MPD>\n"
        } else {
            "#EXTM3U\n#EXT-X-TARGETDURATION:4\n" +
                segments.keys.joinToString("") { "#EXTINF:4.0,Café\n$it\n" } + "#EXT-X-ENDLIST\n"
        }
    )
    return segments
}

/** Runs the main looper until [done] holds, for at most 20 seconds. */
fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        // Runs whatever is posted to the main looper, which is where the listener callbacks the
        // test waits for arrive.
        shadowOf(Looper.getMainLooper()).idle()
        // Throws IllegalStateException once 20 seconds have passed without the condition holding.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

class HttpResponse(val status: Int, val headers: List<Pair<String, String>>, val body: ByteArray) {
    /**
     * Gives every value of the header, matched without regard to case, or an empty list when the
     * header is absent.
     */
    fun header(name: String) = headers.filter { it.first.equals(name, ignoreCase = true) }.map { it.second }
}

/** One keep-alive connection to the local server, used the way a player uses it. */
class PlayerConnection(private val port: Int = 9765) : Closeable {
    /**
     * Connecting happens at construction, so the proxy must already be listening. Reads block for
     * at most 20 seconds.
     */
    private val socket = Socket("127.0.0.1", port).apply { soTimeout = 20_000 }
    private val input = BufferedInputStream(socket.getInputStream())

    fun send(path: String) {
        socket.getOutputStream().write("GET $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n\r\n".toByteArray())
    }

    fun read(): HttpResponse {
        // Takes the second space-separated token of the status line, for example 200 from HTTP/1.1
        // 200 OK.
        val status = line().split(" ")[1].toInt()
        val headers = generateSequence { line().takeIf { it.isNotEmpty() } }
            .map { it.substringBefore(":").trim() to it.substringAfter(":").trim() }.toList()
        // Fails with NoSuchElementException when there is no Content-Length, so only
        // length-delimited bodies can be read.
        val length = headers.first { it.first.equals("Content-Length", ignoreCase = true) }.second.toInt()
        // Reading exactly the body length leaves the next pipelined response in the buffer for the
        // following read.
        return HttpResponse(status, headers, input.readNBytes(length))
    }

    fun get(path: String): HttpResponse {
        send(path)
        return read()
    }

    /** Whether the server closes the connection, with nothing sent, within [millis]. */
    fun closedUnansweredWithin(millis: Int): Boolean {
        // The shorter timeout stays on the socket for any later reads.
        socket.soTimeout = millis
        return try {
            // A result of -1 means the server closed the stream. A byte means it answered, and a
            // timeout means the connection stayed open; both count as false.
            input.read() == -1
        } catch (e: SocketTimeoutException) {
            false
        }
    }

    private fun line(): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            check(c != -1) { "connection closed" }
            // ISO-8859-1 maps each byte to one char, and the trailing carriage return of CRLF is
            // dropped, so an empty result marks the end of the headers.
            if (c == '\n'.code) return bytes.toString(Charsets.ISO_8859_1).removeSuffix("\r")
            bytes.write(c)
        }
    }

    override fun close() = socket.close()
}
