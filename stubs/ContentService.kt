/*
 * Stand-in, for tests and the example only: a small working replacement of the content service the
 * SDK talks to (partner tokens, manifests, content keys, segments), on the JDK's HTTP server. It
 * serves the files under [root] and encrypts segments as the request's service type needs.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.PublicKey
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class ContentService(private val root: File, private val apiKey: String, port: Int = 80) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), port), 0)

    val encryptor = SegmentEncryptor()

    /** How many partner tokens were asked for. */
    val tokenRequests = AtomicInteger()

    /** The SDK's public key, which the session layout wraps its AES key to. */
    @Volatile
    lateinit var sdkPublicKey: PublicKey

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val headers = exchange.requestHeaders
        if (headers.getFirst("X-Api-Key") != apiKey) return reply(exchange, 401, ByteArray(0))
        when {
            path.startsWith("/token/create/partners/") -> {
                tokenRequests.incrementAndGet()
                val token = path.substringAfterLast("/") + "." + UUID.randomUUID()
                reply(exchange, 200, """{"data": "$token"}""".toByteArray())
            }
            path.startsWith("/encryption/content/key/") -> reply(exchange, 200, encryptor.contentKey)
            else -> {
                val file = File(root, path)
                if (!file.isFile) return reply(exchange, 404, ByteArray(0))
                val bytes = file.readBytes()
                reply(exchange, 200, when {
                    path.endsWith(".m3u8") || path.endsWith(".mpd") -> bytes
                    else -> when (headers.getFirst("X-Service-Type")) {
                        "session-plus-viv" -> encryptor.keyed(bytes)
                        "session-based-only", "viv-only" -> encryptor.session(bytes, sdkPublicKey)
                        else -> bytes
                    }
                })
            }
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}
